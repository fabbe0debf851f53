package com.dordatro.desktop.core.domain.document

import java.time.LocalDate
import java.time.Month
import java.time.temporal.IsoFields

/**
 * A date at a stated [precision], held as its period start. A point in time is a [DatePrecision.DAY]
 * period, so days, months, quarters and years share one code path.
 */
data class DateValue private constructor(
    val start: LocalDate,
    val precision: DatePrecision,
) {
    /** First date AFTER this period — half-open windows, so adjacent periods never double-count an edge day. */
    val endExclusive: LocalDate
        get() =
            when (precision) {
                DatePrecision.DAY -> start.plusDays(1)
                DatePrecision.MONTH -> start.plusMonths(1)
                // Start is always a quarter's first day, so three months on is the next quarter's
                // start: 2024-07-01 gives 2024-10-01.
                DatePrecision.QUARTER -> start.plusMonths(MONTHS_PER_QUARTER)
                DatePrecision.YEAR -> start.plusYears(1)
            }

    /** This period shares time with `[from, untilExclusive)`. */
    fun overlaps(
        from: LocalDate,
        untilExclusive: LocalDate,
    ): Boolean = start < untilExclusive && from < endExclusive

    /** Human form of the period: `yyyy`, `yyyy-MM`, `yyyy-Qn`, or `yyyy-MM-dd`. */
    override fun toString(): String =
        when (precision) {
            DatePrecision.DAY -> start.toString()
            DatePrecision.MONTH -> "%04d-%02d".format(start.year, start.monthValue)
            // The quarter number comes from the snapped start, so 2024-07-01 prints 2024-Q3.
            DatePrecision.QUARTER -> "%04d-Q%d".format(start.year, start.get(IsoFields.QUARTER_OF_YEAR))
            DatePrecision.YEAR -> "%04d".format(start.year)
        }

    companion object {
        /** The date pinned to a whole day. */
        fun day(date: LocalDate) = of(date, DatePrecision.DAY)

        /** A named month, e.g. `month(2026, 7)`. */
        fun month(
            year: Int,
            month: Int,
        ) = of(LocalDate.of(year, month, 1), DatePrecision.MONTH)

        /** A named calendar year as a [DatePrecision.YEAR] value. */
        fun year(year: Int) = of(LocalDate.of(year, 1, 1), DatePrecision.YEAR)

        /**
         * Snaps [date] to [precision]'s period start, so every value has one canonical form — a date
         * of 2024-08-14 at quarter precision becomes 2024-07-01.
         */
        fun of(
            date: LocalDate,
            precision: DatePrecision,
        ): DateValue {
            val snapped =
                when (precision) {
                    DatePrecision.DAY -> {
                        date
                    }

                    DatePrecision.MONTH -> {
                        date.withDayOfMonth(1)
                    }

                    DatePrecision.QUARTER -> {
                        LocalDate.of(
                            date.year,
                            Month.of((date.get(IsoFields.QUARTER_OF_YEAR) - 1) * MONTHS_PER_QUARTER.toInt() + 1),
                            1,
                        )
                    }

                    DatePrecision.YEAR -> {
                        LocalDate.of(date.year, 1, 1)
                    }
                }
            // Only of() calls the private constructor, so every instance is snapped and data-class
            // equality holds: of(2024-08-14, MONTH) equals month(2024, 8).
            return DateValue(snapped, precision)
        }

        /**
         * This is a Long because plusMonths takes a long; snapping converts it back to Int for
         * Month.of.
         */
        private const val MONTHS_PER_QUARTER = 3L
    }
}
