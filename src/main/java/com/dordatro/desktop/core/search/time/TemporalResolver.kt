package com.dordatro.desktop.core.search.time

import java.time.LocalDate
import java.time.Month
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Resolves a [TimeIntent] against a [TemporalContext] into an interval.
 *
 * Pure and synchronous: same inputs, same answer.
 */
object TemporalResolver {

    /** Upper bound on [TimeRange.LastN]. */
    const val MAX_COUNT: Int = 1000

    // Resolved ranges must lie within these bounds.
    private val EARLIEST: LocalDate = LocalDate.of(1900, 1, 1)
    private val LATEST: LocalDate = LocalDate.of(2200, 1, 1)

    /**
     * @return the resolved interval, or `null` when the intent has no range or it resolves to no
     * valid period ("last 0 months").
     */
    fun resolve(intent: TimeIntent, context: TemporalContext): ResolvedTime? {
        val range = intent.range ?: return null
        // The today getter recomputes on every read, so reading it once keeps every branch on the
        // same date.
        val today = context.today

        // Each branch yields a half-open [from, until). Absolute's to is inclusive, so 1 Mar to 31
        // Mar becomes [1 Mar, 1 Apr).
        val (from, until) = when (range) {
            is TimeRange.Absolute -> range.from to range.to.plusDays(1)
            is TimeRange.LastN -> {
                // Rejects zero and negative counts, and caps n before it reaches the date
                // arithmetic.
                if (range.n !in 1..MAX_COUNT) return null
                // Counts back from the end of today, so today itself is included.
                minus(today.plusDays(1), range.unit, range.n.toLong()) to today.plusDays(1)
            }
            is TimeRange.This -> {
                val start = current(today, range.unit, context)
                start to plus(start, range.unit, 1)
            }
            is TimeRange.Previous -> {
                val currentStart = current(today, range.unit, context)
                // The period just before the current one. MONTH on 15 May gives [1 Apr, 1 May).
                minus(currentStart, range.unit, 1) to currentStart
            }
            is TimeRange.Since -> range.date to today.plusDays(1)
            is TimeRange.Before -> EARLIEST to range.date
        }

        // This also rejects an Absolute whose to precedes from, a Since dated after today, and a
        // Before at or under EARLIEST.
        if (from >= until || from < EARLIEST || until > LATEST) return null

        return ResolvedTime(
            startDate = from,
            endDate = until,
            start = from.atStartOfDay(context.zoneId).toInstant(),
            end = until.atStartOfDay(context.zoneId).toInstant(),
            basis = intent.basis,
            recency = intent.recency,
        )
    }

    /** First day of the period [today] falls in. */
    private fun current(today: LocalDate, unit: TimeUnit, context: TemporalContext): LocalDate =
        when (unit) {
            TimeUnit.DAY -> today
            // When today is weekStart itself, the week starts today.
            TimeUnit.WEEK -> today.with(TemporalAdjusters.previousOrSame(context.weekStart))
            TimeUnit.MONTH -> today.withDayOfMonth(1)
            TimeUnit.QUARTER -> quarterStart(today, Month.JANUARY)
            TimeUnit.YEAR -> today.withDayOfYear(1)
            TimeUnit.FISCAL_QUARTER -> quarterStart(today, context.fiscalYearStartMonth)
            TimeUnit.FISCAL_YEAR -> fiscalYearStart(today, context.fiscalYearStartMonth)
        }

    /**
     * Quarters count from the start of the year [today] belongs to. A year that starts in April
     * has quarters beginning in April, July, October and January.
     */
    private fun quarterStart(today: LocalDate, yearStart: Month): LocalDate {
        val yearBegan = fiscalYearStart(today, yearStart)
        // Example: for an April year, 10 Feb 2024 gives yearBegan 1 Apr 2023 and monthsIn 10. That
        // rounds down to 9, so the result is 1 Jan 2024.
        val monthsIn = ChronoUnit.MONTHS.between(yearBegan, today.withDayOfMonth(1))
        return yearBegan.plusMonths((monthsIn / MONTHS_PER_QUARTER) * MONTHS_PER_QUARTER)
    }

    /**
     * The most recent start of a year beginning in [yearStart], at or before [today].
     *
     * For a January year this is simply January 1 of [today]'s year. For a non-January year, a
     * date before [yearStart] belongs to the year that started in the previous calendar year.
     */
    private fun fiscalYearStart(today: LocalDate, yearStart: Month): LocalDate {
        val thisYear = LocalDate.of(today.year, yearStart, 1)
        return if (today >= thisYear) thisYear else thisYear.minusYears(1)
    }

    private fun plus(date: LocalDate, unit: TimeUnit, n: Long): LocalDate = when (unit) {
        TimeUnit.DAY -> date.plusDays(n)
        TimeUnit.WEEK -> date.plusDays(n * DAYS_PER_WEEK)
        TimeUnit.MONTH -> date.plusMonths(n)
        TimeUnit.QUARTER, TimeUnit.FISCAL_QUARTER -> date.plusMonths(n * MONTHS_PER_QUARTER)
        TimeUnit.YEAR, TimeUnit.FISCAL_YEAR -> date.plusYears(n)
    }

    private fun minus(date: LocalDate, unit: TimeUnit, n: Long): LocalDate = plus(date, unit, -n)

    private const val MONTHS_PER_QUARTER = 3L
    private const val DAYS_PER_WEEK = 7L
}
