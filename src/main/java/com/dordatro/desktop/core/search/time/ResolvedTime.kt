package com.dordatro.desktop.core.search.time

import java.time.Instant
import java.time.LocalDate

/**
 * A resolved interval, with both date-level and instant-level forms.
 *
 * The instant boundaries are the date boundaries taken at the start of the day in the
 * context's zone, so both forms describe the same half-open range.
 */
data class ResolvedTime(
    /** First included day. Inclusive. */
    val startDate: LocalDate,
    /** First excluded day. Exclusive — the range is `[startDate, endDate)`. */
    val endDate: LocalDate,
    /** Inclusive instant, derived from [startDate] at the start of the day. */
    val start: Instant,
    /** Exclusive instant, derived from [endDate] at the start of the day. */
    val end: Instant,
    /** Which clock this range is measured against. Copied from the intent, not decided here. */
    val basis: TimeBasis,
    val recency: Recency,
) {
    /**
     * True when [at] falls inside the range. Note the inclusive [start] and exclusive [end].
     */
    fun containsInstant(at: Instant): Boolean = at >= start && at < end
}
