/*
 * Pulls dates out of an EPUB zip. container.xml names the package document, whose dc:date values
 * become creation dates and whose dcterms:modified meta values become modification dates.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DateSource
import java.nio.file.Path
import java.time.ZoneId
import java.util.zip.ZipFile

object EpubDateReader : FileDateReader {
    private val ROOTFILE = Regex("full-path=\"([^\"]{1,256})\"")
    private val MODIFIED =
        Regex("<meta[^>]*property=\"dcterms:modified\"[^>]*>([^<]{1,64})</meta>")

    override fun read(file: Path, zone: ZoneId): List<RawFileDate> =
        ZipFile(file.toFile()).use { zip ->
            val container = with(FileDateReaders) { zip.entryText("META-INF/container.xml") } ?: return emptyList()
            // Only the first full-path attribute is used. A missing container, rootfile or package
            // document gives an empty list.
            val opfPath = ROOTFILE.find(container)?.groupValues?.get(1) ?: return emptyList()
            val opf = with(FileDateReaders) { zip.entryText(opfPath) } ?: return emptyList()
            FileDateReaders.xmlValues(opf, "dc:date").map {
                FileDateReaders.rawOrRejected(DateKind.FILE_CREATED, DateSource.EPUB_DC, it, zone)
            } + MODIFIED.findAll(opf).map {
                FileDateReaders.rawOrRejected(DateKind.FILE_MODIFIED, DateSource.EPUB_DC, it.groupValues[1], zone)
            }
        }
}
