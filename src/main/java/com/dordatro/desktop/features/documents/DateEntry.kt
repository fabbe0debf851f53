package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.document.DateValue
import java.time.LocalDate

/**
 * Parses a typed date into a [DateValue].
 * Accepted forms: a bare year ("2024"), a year-month ("2024-06" / "2024/06" / "2024.06"), or a full
 * day ("2024-06-14"). Anything that does not match or is out of range returns null.
 */
public object DateEntry {
    /** The parsed date, or null when [text] is not one of the accepted forms. */
    public fun parse(text: String): DateValue? {
        // Surrounding whitespace is ignored before matching.
        val match = FORM.matchEntire(text.trim()) ?: return null
        // Optional groups that did not match destructure to empty strings.
        val (year, month, day) = match.destructured
        // An impossible date such as 2023-02-30 makes LocalDate.of throw, which becomes null, as
        // do years before MIN_YEAR.
        return runCatching {
            when {
                day.isNotEmpty() -> DateValue.day(LocalDate.of(year.toInt(), month.toInt(), day.toInt()))
                month.isNotEmpty() -> DateValue.month(year.toInt(), month.toInt())
                else -> DateValue.year(year.toInt())
            }
        }.getOrNull()?.takeIf { it.start.year >= MIN_YEAR }
    }

    /**
     * `YYYY` optionally followed by a month and then a day, each one or two digits after `-`, `/` or `.`.
     * An unseparated token such as "20240614" never matches. The captured month and day may be blank;
     * the groups are unpacked by `destructured`.
     */
    private val FORM = Regex("^(\\d{4})(?:[-/.](\\d{1,2})(?:[-/.](\\d{1,2}))?)?$")

    /** Earliest year accepted. */
    private const val MIN_YEAR = 1000
}
