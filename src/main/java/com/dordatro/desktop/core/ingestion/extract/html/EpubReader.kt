/*
 * Reads an EPUB zip into an ordered list of chapters. `read` wraps `readChapters` so that any
 * failure other than a `DocumentException` comes out as `ExtractionFailed`. `readChapters` first
 * bounds the archive, refuses encrypted containers, follows `container.xml` to the OPF, builds a
 * manifest keyed by id, gathers titles, and then walks the spine. Manifest hrefs, nav links and
 * NCX sources all pass through `resolve`, so they share one normalized path form; the title lookup
 * relies on that shared form. Every entry read goes through `text`, which caps each entry at the
 * configured byte limit.
 */
package com.dordatro.desktop.core.ingestion.extract.html

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.settings.IngestionConfig
import java.io.IOException
import java.net.URLDecoder
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser

/**
 * The EPUB zip container reader: guards the archive, finds the OPF
 * package through `META-INF/container.xml`, resolves the spine in
 * order, and pairs each content document with its title from the
 * EPUB 3 nav document or the EPUB 2 NCX. Any archive that carries
 * `META-INF/encryption.xml` is refused as an extraction failure.
 */
class EpubReader(
    private val config: IngestionConfig,
) {
    /** One spine content document with its table-of-contents title. */
    class Chapter(
        val href: String,
        val title: String?,
        val html: String,
    )

    /**
     * The `DocumentException` catch must come first: without it, the `RuntimeException` clause
     * would rewrap limit errors such as `ResourceLimitExceeded` as `ExtractionFailed`.
     */
    fun read(source: Path): List<Chapter> =
        try {
            ZipFile(source.toFile()).use(::readChapters)
        } catch (e: DocumentException) {
            throw e
        } catch (e: ZipException) {
            throw DocumentException(DocumentError.ExtractionFailed, e)
        } catch (e: IOException) {
            throw DocumentException(DocumentError.ExtractionFailed, e)
        } catch (e: RuntimeException) {
            // Any other runtime failure becomes a typed extraction failure.
            throw DocumentException(DocumentError.ExtractionFailed, e)
        }

    private fun readChapters(zip: ZipFile): List<Chapter> {
        // Limits are checked against the zip's declared sizes before any entry is inflated.
        guardEntries(zip)

        if (zip.getEntry("META-INF/encryption.xml") != null) {
            // The container declares encrypted resources: refuse the
            // whole volume.
            throw DocumentException(DocumentError.ExtractionFailed)
        }

        val containerXml = xml(zip, "META-INF/container.xml")
        val opfPath =
            containerXml.selectFirst("rootfile")?.attr("full-path")?.takeIf { it.isNotBlank() }
                ?: throw DocumentException(DocumentError.ExtractionFailed)

        val opf = xml(zip, opfPath)
        // For "OEBPS/content.opf" this gives "OEBPS". For a root-level "content.opf" it gives "",
        // so `resolve` adds no directory prefix.
        val opfDir = opfPath.substringBeforeLast('/', missingDelimiterValue = "")

        // If two items share an id, `associate` keeps the last one. Iteration keeps manifest
        // order, and `chapterTitles` depends on that order when it picks the first nav item.
        val manifest =
            opf.select("manifest > item").associate { item ->
                item.attr("id") to
                    ManifestItem(
                        href = resolve(opfDir, item.attr("href")),
                        mediaType = item.attr("media-type"),
                        properties = item.attr("properties"),
                    )
            }

        val titles = chapterTitles(zip, manifest, opf)

        // Chapters follow spine order. An itemref with an unknown idref, a non-HTML media type, or
        // a missing zip entry is dropped silently instead of failing the volume.
        return opf.select("spine > itemref").mapNotNull docs@{ itemRef ->
            val item = manifest[itemRef.attr("idref")] ?: return@docs null
            if (!item.mediaType.contains("html", ignoreCase = true)) return@docs null
            val html = text(zip, item.href) ?: return@docs null
            // The fragment is stripped here to match the fragment-free keys produced by
            // `navTitles` and `ncxTitles`.
            Chapter(
                href = item.href,
                title = titles[item.href.substringBefore('#')],
                html = html,
            )
        }
    }

    /**
     * href (fragment stripped) → table-of-contents title, from the nav
     * document when it yields any titles, otherwise from the NCX.
     */
    private fun chapterTitles(
        zip: ZipFile,
        manifest: Map<String, ManifestItem>,
        opf: Document,
    ): Map<String, String> {
        // The nav item is the first manifest item whose space-separated properties include the
        // token "nav". A nav that yields no titles falls through to the NCX.
        val fromNav =
            manifest.values
                .firstOrNull { "nav" in it.properties.split(' ') }
                ?.let { navTitles(zip, it) }
                ?: emptyMap()
        if (fromNav.isNotEmpty()) return fromNav

        // When the spine's toc attribute is absent or names no manifest id, the lookup yields null
        // and the media-type search takes over.
        val ncx =
            opf.selectFirst("spine")?.attr("toc")?.let { manifest[it] }
                ?: manifest.values.firstOrNull { it.mediaType == NCX_MEDIA_TYPE }
        return ncx?.let { ncxTitles(zip, it) } ?: emptyMap()
    }

    private fun navTitles(
        zip: ZipFile,
        nav: ManifestItem,
    ): Map<String, String> {
        val html = text(zip, nav.href) ?: return emptyMap()
        val dir = nav.href.substringBeforeLast('/', missingDelimiterValue = "")
        val titles = linkedMapOf<String, String>()
        // `putIfAbsent` keeps the first link per file. For example, if "ch1.xhtml" and then
        // "ch1.xhtml#s2" both appear, the first link's text is kept.
        for (a in Jsoup.parse(html).select("nav a[href]")) {
            val href = resolve(dir, a.attr("href")).substringBefore('#')
            val title = a.text().trim()
            if (title.isNotEmpty()) titles.putIfAbsent(href, title)
        }
        return titles
    }

    private fun ncxTitles(
        zip: ZipFile,
        ncx: ManifestItem,
    ): Map<String, String> {
        val xml = text(zip, ncx.href) ?: return emptyMap()
        val dir = ncx.href.substringBeforeLast('/', missingDelimiterValue = "")
        val titles = linkedMapOf<String, String>()
        // `select` also returns nested navPoints, in document order, so a parent's label claims
        // its file before any child's label can.
        for (point in Jsoup.parse(xml, "", Parser.xmlParser()).select("navPoint")) {
            val href =
                point
                    .selectFirst("content")
                    ?.attr("src")
                    ?.let { resolve(dir, it).substringBefore('#') }
            val title = point.selectFirst("navLabel > text")?.text()?.trim()
            if (href != null && title != null && title.isNotEmpty()) titles.putIfAbsent(href, title)
        }
        return titles
    }

    /** Rejects archives with too many entries, too many bytes, or a suspicious inflate ratio. */
    private fun guardEntries(zip: ZipFile) {
        if (zip.size() > config.maxZipEntries) {
            throw DocumentException(DocumentError.ResourceLimitExceeded)
        }
        var total = 0L
        // Entries whose size is 0 or unknown (-1) are skipped, so they count toward neither the
        // total nor the ratio check.
        for (entry in zip.entries().asSequence().filter { it.size > 0 }) {
            total += entry.size
            // For example, with a minZipInflateRatio of 0.01, a 1,000,000-byte entry stored in
            // 5,000 bytes has a ratio of 0.005 and is rejected. An entry of 100 KiB or less never
            // faces the ratio test.
            if (total > config.maxZipUncompressedBytes ||
                (entry.compressedSize >= 0 &&
                    entry.size > GRACE_BYTES &&
                    entry.compressedSize.toDouble() / entry.size < config.minZipInflateRatio)
            ) {
                throw DocumentException(DocumentError.ResourceLimitExceeded)
            }
        }
    }

    /** Parses one required XML entry; fails when the entry is absent. */
    private fun xml(
        zip: ZipFile,
        path: String,
    ): Document = Jsoup.parse(text(zip, path) ?: throw DocumentException(DocumentError.ExtractionFailed), "", Parser.xmlParser())

    /** Reads one UTF-8 entry, bounded; null when absent. */
    private fun text(
        zip: ZipFile,
        path: String,
    ): String? {
        val entry = zip.getEntry(path) ?: return null
        val cap = config.maxZipUncompressedBytes
        return zip.getInputStream(entry).use { stream ->
            val bytes = stream.readNBytes(minOf(cap + 1, Int.MAX_VALUE.toLong()).toInt())
            if (bytes.size > cap) throw DocumentException(DocumentError.ResourceLimitExceeded)
            // Decodes the bytes as UTF-8; malformed sequences become replacement characters
            // instead of throwing.
            bytes.decodeToString()
        }
    }

    /** Resolves a container-relative, percent-encoded href (fragment kept). */
    private fun resolve(
        dir: String,
        href: String,
    ): String {
        // `URLDecoder` also turns '+' into a space.
        val decoded = URLDecoder.decode(href, Charsets.UTF_8)
        val joined = if (dir.isEmpty()) decoded else "$dir/$decoded"
        val out = ArrayDeque<String>()
        // For example, dir "OEBPS/text" with href "../img/a%20b.png" resolves to "OEBPS/img/a
        // b.png". A ".." at the root is a no-op, so a path can never climb above the container
        // root.
        for (segment in joined.split('/')) {
            when (segment) {
                "", "." -> Unit

                ".." -> {
                    out.removeLastOrNull()
                }

                else -> {
                    out.addLast(segment)
                }
            }
        }
        return out.joinToString("/")
    }

    /**
     * `href` is already resolved to a full container path, fragment included.
     */
    private class ManifestItem(
        val href: String,
        val mediaType: String,
        val properties: String,
    )

    /**
     * Entries no larger than `GRACE_BYTES` skip the inflate-ratio test in `guardEntries`, though
     * they still count toward the total.
     */
    private companion object {
        const val NCX_MEDIA_TYPE = "application/x-dtbncx+xml"

        /** Small-entry grace: entries this small are never checked against the ratio. */
        const val GRACE_BYTES = 100 * 1024L
    }
}
