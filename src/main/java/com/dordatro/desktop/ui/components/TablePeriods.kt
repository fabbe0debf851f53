package com.dordatro.desktop.ui.components

import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Period recognition for chronological columns: quarters ("2022 Q3"),
 * years ("1997"), and the reversed order ("Q3 2022") — mapped to one
 * ordinal key so the columns can be ordered. Null means "not a period axis".
 */
object TablePeriods {

    /** Ordinal keys (year*10 + quarter) for a column's values; null when
     *  any non-missing value is not a period, or there are none at all.
     *  Missing values map to null keys rather than disqualifying the axis. */
    fun keys(values: List<String>): List<Int?>? {
        val present = values.filterNot(AnswerTableModel::isMissing)
        val byValue = present.map(::period)
        // An all-missing column or any non-period value means no period axis.
        if (present.isEmpty() || byValue.any { it == null }) return null
        val iter = byValue.iterator()
        // Both passes skip the same missing entries, so iterator keys stay aligned.
        return values.map { if (AnswerTableModel.isMissing(it)) null else iter.next() }
    }

    /**
     * Year-only keys end in 0, so "1997" (19970) sorts before "1997 Q1" (19971); "Q3 2022" and
     * "2022 Q3" both give 20223.
     */
    private fun period(text: String): Int? = listOf(
        QUARTER_FIRST to { m: MatchResult -> m.groupValues[2].toInt() * SCALE + m.groupValues[1].toInt() },
        YEAR_FIRST to { m: MatchResult -> m.groupValues[1].toInt() * SCALE + m.groupValues[2].toInt() },
        YEAR_ONLY to { m: MatchResult -> m.groupValues[1].toInt() * SCALE },
    ).firstNotNullOfOrNull { (rx, key) -> rx.matchEntire(text)?.let(key) }

    private val QUARTER_FIRST = Regex("""^Q([1-4])\s+((?:19|20)\d{2})$""", RegexOption.IGNORE_CASE)
    private val YEAR_FIRST = Regex("""^((?:19|20)\d{2})\s+Q([1-4])$""", RegexOption.IGNORE_CASE)
    private val YEAR_ONLY = Regex("""^((?:19|20)\d{2})$""")
    private const val SCALE = 10
}
