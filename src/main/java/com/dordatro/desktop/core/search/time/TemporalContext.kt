package com.dordatro.desktop.core.search.time

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.util.Locale

/**
 * Everything a TimeIntent resolves against, frozen at the moment the context was created.
 */
data class TemporalContext(
    /** The instant against which the intent is resolved. */
    val now: Instant,
    val zoneId: ZoneId,
    /** Which day a week starts on. Only WEEK actually reads this. */
    val weekStart: DayOfWeek,
    /** The month in which the fiscal year begins. */
    val fiscalYearStartMonth: Month,
    val locale: Locale,
) {
    /**
     * The calendar date [now] falls on in [zoneId].
     */
    val today: LocalDate
        get() = LocalDate.ofInstant(now, zoneId)
}
