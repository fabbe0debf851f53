package com.dordatro.desktop.core.ingestion.dates

import java.nio.file.Path
import java.time.ZoneId

/** Reads the format-level date metadata of one document. Throws on unreadable input. */
interface FileDateReader {
    /**
     * An empty list means no dates were found. A thrown exception is turned into
     * FileDateReading.UNREADABLE by the registry.
     */
    fun read(file: Path, zone: ZoneId): List<RawFileDate>
}
