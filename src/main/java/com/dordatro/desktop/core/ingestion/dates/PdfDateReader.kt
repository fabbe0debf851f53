package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessReadBufferedFile
import java.nio.file.Path
import java.time.ZoneId
import java.util.Calendar

/**
 * Pure-Java PDF date extraction via PDFBox: the document-information
 * dictionary's `/CreationDate` and `/ModDate` (parsed by PDFBox from the PDF
 * date-string format), and the XMP packet's `xmp:CreateDate` /
 * `xmp:ModifyDate`. Each information-dictionary value is day-truncated in
 * ITS OWN timezone, the offset with which it was written.
 */
object PdfDateReader : FileDateReader {

    /**
     * The PDF is closed when the block ends. XMP dates are parsed with zone, but
     * information-dictionary dates keep the offset they were written with.
     */
    override fun read(file: Path, zone: ZoneId): List<RawFileDate> =
        Loader.loadPDF(RandomAccessReadBufferedFile(file.toFile())).use { document ->
            val info = document.documentInformation
            val fromInfo = listOfNotNull(
                info.creationDate?.let { infoDay(DateKind.FILE_CREATED, it) },
                info.modificationDate?.let { infoDay(DateKind.FILE_MODIFIED, it) },
            )
            // With no metadata stream, or a null from readCapped, the reader returns no XMP dates
            // and keeps the information-dictionary dates.
            val fromXmp = document.documentCatalog.metadata?.exportXMPMetadata()?.use { stream ->
                // The XMP packet is read up to 256 KiB.
                with(FileDateReaders) { stream.readCapped(262144) }
                    ?.let { xmp ->
                        FileDateReaders.xmlValues(xmp, "xmp:CreateDate").map {
                            FileDateReaders.rawOrRejected(DateKind.FILE_CREATED, DateSource.XMP, it, zone)
                        } +
                            FileDateReaders.xmlValues(xmp, "xmp:ModifyDate").map {
                                FileDateReaders.rawOrRejected(DateKind.FILE_MODIFIED, DateSource.XMP, it, zone)
                            }
                    }
            } ?: emptyList()
            // Information-dictionary dates come first, then XMP dates, so one kind can appear
            // twice with different sources.
            fromInfo + fromXmp
        }

    /**
     * Truncates in the Calendar's own zone: 2020-01-01T23:30-05:00 stays 2020-01-01, though it is
     * already 2 January in UTC.
     */
    private fun infoDay(kind: DateKind, at: Calendar): RawFileDate =
        RawFileDate(
            kind,
            DateSource.PDF_INFO,
            at.toInstant().atZone(at.timeZone.toZoneId()).toLocalDate(),
            DatePrecision.DAY,
        )
}
