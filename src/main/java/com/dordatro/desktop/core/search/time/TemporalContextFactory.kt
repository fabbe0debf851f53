package com.dordatro.desktop.core.search.time

import java.time.Clock
import java.time.Month
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Collects the [TemporalContext] for a single search.
 *
 * The [Clock] is injected so that a date can be resolved against a pinned instant.
 */
class TemporalContextFactory(
    private val clock: Clock,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
    private val locale: () -> Locale = { Locale.getDefault(Locale.Category.FORMAT) },
) {
    /** Captures "now" once, together with the zone and locale-derived week start. */
    fun current(): TemporalContext {
        // Read once, so weekStart and locale come from the same value even if the default changes
        // during the call.
        val resolvedLocale = locale()
        return TemporalContext(
            now = clock.instant(),
            zoneId = zone(),
            weekStart = WeekFields.of(resolvedLocale).firstDayOfWeek,
            fiscalYearStartMonth = FISCAL_YEAR_START,
            locale = resolvedLocale,
        )
    }

    // With January, FISCAL_QUARTER and FISCAL_YEAR resolve exactly like QUARTER and YEAR.
    companion object {
        /**
         * Calendar year.
         */
        val FISCAL_YEAR_START: Month = Month.JANUARY
    }
}
