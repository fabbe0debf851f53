/*
 * Reads creation and modification dates from docProps/core.xml inside an OOXML zip archive. read
 * gets the entry's text through FileDateReaders' entryText, collects every dcterms:created and
 * dcterms:modified value with xmlValues, and turns each one into a RawFileDate through
 * rawOrRejected, with created entries listed first.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DateSource
import java.nio.file.Path
import java.time.ZoneId
import java.util.zip.ZipFile

/** OOXML core-properties creation and modification dates. */
internal object OoxmlDateReader : FileDateReader {
    /**
     * When entryText yields null for core.xml, the result is empty; use closes the archive either
     * way.
     */
    override fun read(file: Path, zone: ZoneId): List<RawFileDate> =
        ZipFile(file.toFile()).use { archive ->
            val core = with(FileDateReaders) { archive.entryText("docProps/core.xml") } ?: return emptyList()
            FileDateReaders.xmlValues(core, "dcterms:created").map {
                FileDateReaders.rawOrRejected(
                    DateKind.FILE_CREATED,
                    DateSource.OFFICE_CORE,
                    it,
                    zone,
                )
            } + FileDateReaders.xmlValues(core, "dcterms:modified").map {
                FileDateReaders.rawOrRejected(
                    DateKind.FILE_MODIFIED,
                    DateSource.OFFICE_CORE,
                    it,
                    zone,
                )
            }
        }
}
