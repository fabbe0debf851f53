/*
 * Pulls the dates an HTML page declares about itself out of its meta tags and returns one raw date
 * per recognised tag, for MetadataDateScreen to filter later. A page with no matching tags yields
 * an empty list.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DateSource
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import org.jsoup.Jsoup

/**
 * Dates an HTML page states about itself in its `<meta>` tags (`name`, `property` or
 * `itemprop`): publication / creation names count as created, modification names as modified.
 * Only the first [FileDateReaders.MAX_HTML_BYTES] bytes are read; a larger page is read up to
 * that cap, where its head normally ends.
 */
object HtmlDateReader : FileDateReader {

    /**
     * Matched only after the name is trimmed and lowercased, and only by exact name, so a variant
     * such as dc.date.issued is not counted.
     */
    private val CREATED = setOf(
        "date", "dc.date", "dc.date.created", "dcterms.created", "dcterms.date", "article:published_time",
        "datepublished", "datecreated", "citation_publication_date", "citation_date", "pubdate",
    )
    private val MODIFIED = setOf(
        "dc.date.modified", "dcterms.modified", "article:modified_time", "og:updated_time", "datemodified",
        "last-modified",
    )

    override fun read(file: Path, zone: ZoneId): List<RawFileDate> {
        // decodeToString reads the bytes as UTF-8 and replaces a character cut off at the cap
        // instead of failing.
        val html = Files.newInputStream(file).use { it.readNBytes(FileDateReaders.MAX_HTML_BYTES) }.decodeToString()
        val metas = Jsoup.parse(html).select("meta[content]")
        // The name is the first non-blank of name, property, itemprop and http-equiv, so a meta
        // tag with http-equiv Last-Modified lands in MODIFIED as last-modified.
        return metas.mapNotNull { meta ->
            val name = (meta.attr("name").ifBlank { meta.attr("property") }.ifBlank { meta.attr("itemprop") })
                .ifBlank { meta.attr("http-equiv") }
                .trim()
                .lowercase()
            val kind = when (name) {
                in CREATED -> DateKind.FILE_CREATED
                in MODIFIED -> DateKind.FILE_MODIFIED
                else -> return@mapNotNull null
            }
            // Every recognised tag produces an entry, and its content string is handed over here
            // unparsed.
            FileDateReaders.rawOrRejected(kind, DateSource.HTML_META, meta.attr("content"), zone)
        }
    }
}
