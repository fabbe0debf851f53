/*
 * Checks raw metadata dates against a plausible range and merges duplicates, returning the
 * survivors with a count of the dropped ones; nothing is kept between calls.
 */
package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import java.time.LocalDate

/**
 * Screens the raw dates a [FileDateReader] found: values that did not parse ([LocalDate.MIN]),
 * that lie before [EARLIEST_YEAR] or more than one day after today are counted as rejected; the
 * rest become MEDIUM-confidence candidates, one per kind and value (the first source wins).
 */
object MetadataDateScreen {

    /** Earliest year a metadata date may carry (older ones are unset or bogus clocks). */
    const val EARLIEST_YEAR = 1970

    fun screen(raw: List<RawFileDate>, today: LocalDate): FileDateReading {
        var rejected = 0
        // LinkedHashMap keeps candidates in input order, and putIfAbsent makes the first source
        // seen for a kind and value win.
        val candidates = LinkedHashMap<Pair<DateKind, DateValue>, DocumentDate>()
        for (date in raw) {
            // Example with today 2024-05-09: 2024-05-10 passes, while 2024-05-11 and any 1969 date
            // are rejected.
            if (date.date == LocalDate.MIN || date.date.year < EARLIEST_YEAR || date.date > today.plusDays(1)) {
                rejected++
                continue
            }
            val value = DateValue.of(date.date, date.precision)
            candidates.putIfAbsent(date.kind to value, DocumentDate(date.kind, value, date.source, DateConfidence.MEDIUM))
        }
        // Duplicates are merged, not counted as rejected.
        return FileDateReading(candidates = candidates.values.toList(), rejected = rejected)
    }
}
