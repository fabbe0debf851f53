package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import java.io.InputStream
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.zip.ZipFile

/**
 * Registry of per-format date readers, keyed by lower-case file extension.
 * Formats without a reader yield [FileDateReading.NONE]; a reader that throws
 * yields [FileDateReading.UNREADABLE] instead of propagating the failure.
 */
object FileDateReaders {

    private val readers: Map<String, FileDateReader> = mapOf(
        "pdf" to PdfDateReader,
        "docx" to OoxmlDateReader, "pptx" to OoxmlDateReader, "xlsx" to OoxmlDateReader,
        "doc" to Ole2DateReader, "ppt" to Ole2DateReader, "xls" to Ole2DateReader,
        "epub" to EpubDateReader,
        "html" to HtmlDateReader, "htm" to HtmlDateReader,
    )

    // Size caps for the metadata parts the readers inspect: larger parts are skipped.
    const val MAX_XML_BYTES = 256 * 1024
    const val MAX_HTML_BYTES = 256 * 1024

    fun read(file: Path, extension: String, zone: ZoneId, today: LocalDate): FileDateReading {
        // Lower-casing lets "PDF" and "pdf" reach the same reader.
        val reader = readers[extension.lowercase()] ?: return FileDateReading.NONE
        val raw = try {
            reader.read(file, zone)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FileDateReading.UNREADABLE
        }
        return MetadataDateScreen.screen(raw, today)
    }

    // --- Shared extraction helpers ---

    /** The decoded text, or null when the stream holds more than [cap] bytes. */
    internal fun InputStream.readCapped(cap: Int): String? {
        // Reading one byte past the cap tells "exactly cap bytes" (kept) apart from "more"
        // (refused). With cap 262144, up to 262145 bytes are read.
        val bytes = readNBytes(cap + 1)
        if (bytes.size > cap) return null
        // Decodes as UTF-8, replacing malformed sequences rather than failing.
        return bytes.decodeToString()
    }

    internal fun ZipFile.entryText(name: String): String? {
        // The declared size can understate what an entry inflates to, so the read
        // itself is also capped at MAX_XML_BYTES + 1 bytes and refused past the cap.
        val entry = getEntry(name) ?: return null
        if (entry.size > MAX_XML_BYTES) return null // declared over the cap: skip without reading
        return getInputStream(entry).use { it.readCapped(MAX_XML_BYTES) }
    }

    /**
     * The literal text of every `<qualifiedName ...>value</qualifiedName>` occurrence
     * followed by every `qualifiedName="value"` attribute occurrence in [xml].
     * Values are limited to 64 characters on both paths; callers still parse and
     * validate every value.
     */
    internal fun xmlValues(xml: String, qualifiedName: String): List<String> {
        // Escaping keeps characters in the name, such as the colon in "dc:date", literal.
        val name = Regex.escape(qualifiedName)
        val element = Regex("<$name(?:\\s[^>]*)?>([^<]{1,64})</$name>")
        // The leading whitespace keeps "xdc:date=" from matching "dc:date".
        val attribute = Regex("""\s$name="([^"]{1,64})"""")
        // All element matches come before all attribute matches, not in document order.
        return (element.findAll(xml) + attribute.findAll(xml)).map { it.groupValues[1] }.toList()
    }

    internal fun raw(kind: DateKind, source: DateSource, text: String, zone: ZoneId): RawFileDate? =
        MetadataDateParser.parse(text, zone)?.let { (date, precision) ->
            RawFileDate(kind, source, date, precision)
        }

    /** The value when the text parses, otherwise a [LocalDate.MIN] sentinel marking a rejected value. */
    internal fun rawOrRejected(kind: DateKind, source: DateSource, text: String, zone: ZoneId): RawFileDate =
        raw(kind, source, text, zone)
            ?: RawFileDate(kind, source, LocalDate.MIN, DatePrecision.DAY)
}
