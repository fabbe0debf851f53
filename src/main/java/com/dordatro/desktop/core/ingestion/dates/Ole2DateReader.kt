/*
 * Reads the creation and last-save dates from the summary-information property set of a legacy
 * OLE2 compound file with Apache POI. The file is opened read-only, and each date that is present
 * becomes a day-precision RawFileDate tagged OFFICE_CORE.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import org.apache.poi.hpsf.PropertySetFactory
import org.apache.poi.hpsf.SummaryInformation
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import java.nio.file.Path
import java.time.ZoneId
import java.util.Date

/** Legacy Office summary-information dates, read with Apache POI. */
internal object Ole2DateReader : FileDateReader {
    override fun read(file: Path, zone: ZoneId): List<RawFileDate> =
        POIFSFileSystem(file.toFile(), true).use { filesystem ->
            val summary = runCatching {
                // If the summary stream fails to parse, or yields a property set that is not
                // SummaryInformation, read returns an empty list instead of throwing.
                PropertySetFactory.create(
                    filesystem.root,
                    SummaryInformation.DEFAULT_STREAM_NAME,
                ) as? SummaryInformation
            }.getOrNull() ?: return emptyList()

            // Missing dates are dropped, so the list holds zero to two entries.
            listOfNotNull(
                summary.createDateTime?.day(DateKind.FILE_CREATED, zone),
                summary.lastSaveDateTime?.day(DateKind.FILE_MODIFIED, zone),
            )
        }

    private fun Date.day(kind: DateKind, zone: ZoneId): RawFileDate =
        RawFileDate(
            kind = kind,
            source = DateSource.OFFICE_CORE,
            date = toInstant().atZone(zone).toLocalDate(),
            precision = DatePrecision.DAY,
        )
}
