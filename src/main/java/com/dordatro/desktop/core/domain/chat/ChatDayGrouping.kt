package com.dordatro.desktop.core.domain.chat

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Deterministic day-grouping for chat history. Buckets a thread by the
 * calendar gap between its `updatedAt` day and "now" in the supplied `zone`.
 * A null `updatedAt` falls into [ChatDayGroup.EARLIER].
 */
object ChatDayGrouping {
    private const val PREVIOUS_WINDOW_DAYS = 7L

    fun of(updatedAt: Instant?, now: Instant, zone: ZoneId): ChatDayGroup {
        if (updatedAt == null) return ChatDayGroup.EARLIER
        val today: LocalDate = now.atZone(zone).toLocalDate()
        val day: LocalDate = updatedAt.atZone(zone).toLocalDate()
        // Counts calendar days in zone, not elapsed hours: 23:50 yesterday to 00:10 today gives 1.
        val daysAgo = ChronoUnit.DAYS.between(day, today)
        return when {
            // Negative counts, from updatedAt after now, also land here.
            daysAgo < 1 -> ChatDayGroup.TODAY
            daysAgo == 1L -> ChatDayGroup.YESTERDAY
            daysAgo in 2..PREVIOUS_WINDOW_DAYS -> ChatDayGroup.PREVIOUS_7_DAYS
            else -> {
                // Always holds here, since earlier branches cover everything up to 7.
                check(daysAgo > PREVIOUS_WINDOW_DAYS)
                ChatDayGroup.EARLIER
            }
        }
    }
}
