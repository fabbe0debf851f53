package com.dordatro.desktop.core.domain.chat

import java.math.BigDecimal
import java.text.Normalizer

/**
 * Reads table cell values as numbers or periods. These questions have no good answer from a single cell
 * alone, so each one is asked of a whole column.
 *
 * Everything here returns null rather than guessing. A column that cannot be parsed in one shape is left as
 * text; a column that cannot be read as a period is left unsorted.
 */
object PresentationValues {

    /**
     * Written where the source had nothing.
     *
     * Missing is not zero: a missing cell comes back as null, never as 0.
     */
    val MISSING_WORDS: Set<String> = setOf(
        "n/a", "n.a.", "na", "no value", "not reported", "not available", "not stated")

    /** Dashes that mean nothing in a numeric table. "-5" is negative five; "–" on its own is not a number. */
    private val DASHES = setOf("-", "–", "—", "−")

    fun isMissing(text: String): Boolean {
        val value = text.trim()
        if (value.isEmpty() || value in DASHES) return true
        return MISSING_WORDS.any { it.equals(value, ignoreCase = true) }
    }

    /**
     * The values of the column as numbers with a shared prefix and suffix, or null if it is not that kind.
     *
     * `decimal` is a decision made once for the whole column, because a column has one decimal separator.
     *
     * Missing cells (see MISSING_WORDS) and cells without any digit come back as null and do not veto the
     * column.
     */
    fun numbers(values: List<String>, decimal: DecimalMark): List<BigDecimal?>? {
        // Cells with no digit at all, such as a word, are skipped rather than parsed, but they
        // still count as written in present.
        fun gap(t: String) = isMissing(t) || t.none { it.isDigit() }
        // Every cell with digits must parse, and those must be at least half of the written cells.
        val present = values.filterNot(::isMissing)
        val parsed = values.filterNot(::gap).map { it.trim() }
            .map { parse(it, decimal) ?: return null }
        // Example: with six written cells and three parsed, 3 * 2 = 6 is not below 6, so the
        // column stays numeric; with two parsed it would not.
        if (parsed.isEmpty() || parsed.size * 2 < present.size) return null
        if (parsed.map { it.prefix }.toSet().size != 1) return null
        if (parsed.map { it.suffix }.toSet().size != 1) return null
        // If every fractional part has exactly three digits, the separator may be grouping thousands
        // rather than marking decimals, so the column is not read as numbers.
        val places = parsed.map { it.fraction }.filter { it > 0 }.toSet()
        // Whole numbers have fraction 0 and are left out, so "1.500" and "2.250" reject the
        // column, while adding "1.5" accepts it.
        if (places == setOf(AMBIGUOUS_FRACTION)) return null
        val iterator = parsed.iterator()
        // parsed holds one entry per non-gap cell, in the same order, so next() is called exactly
        // once per entry.
        return values.map { if (gap(it)) null else iterator.next().value }
    }

    /**
     * The prefix and suffix of the first cell in the column that parses as a number, or null if none does.
     */
    fun affix(values: List<String>, decimal: DecimalMark): Pair<String, String>? =
        values.filterNot(::isMissing).firstNotNullOfOrNull { parse(it.trim(), decimal) }
            ?.let { it.prefix to it.suffix }

    /**
     * The values of a column as period sort keys, or null if any written cell is not a period or nothing
     * is written. Missing cells come back as null.
     */
    fun periods(values: List<String>): List<Long?>? {
        val written = values.filterNot(::isMissing).map { it.trim() }
        val parsed = written.map { period(it) ?: return null }
        if (parsed.isEmpty()) return null
        val iterator = parsed.iterator()
        // Same pairing as in numbers(): one parsed key per written cell, in order.
        return values.map { if (isMissing(it)) null else iterator.next() }
    }

    private class Parsed(val prefix: String, val value: BigDecimal, val suffix: String, val fraction: Int)

    private const val MINUS_SIGN = "−"

    /** Fraction length that may be thousands grouping rather than decimals: see numbers(). */
    private const val AMBIGUOUS_FRACTION = 3

    private fun parse(raw: String, decimal: DecimalMark): Parsed? {
        // Compatibility-normalized so that full-width digits and signs match the patterns.
        val value = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        val match = (if (decimal == DecimalMark.DOT) DOT_NUMBER else COMMA_NUMBER)
            .matchEntire(value) ?: return null
        val prefix = match.groupValues[PREFIX]
        val suffix = match.groupValues[SUFFIX]
        // A digit in the prefix or suffix means more than one number in the cell.
        if (prefix.any(Char::isDigit) || suffix.any(Char::isDigit)) return null
        // Grouping separators are dropped, so "1,234" read with DOT becomes "1234".
        val whole = match.groupValues[WHOLE].filter(Char::isDigit)
        val fraction = match.groupValues[FRACTION]
        val signed = match.groupValues[SIGN]
        val number = BigDecimal(if (fraction.isEmpty()) whole else "$whole.$fraction")
        return Parsed(
            prefix = prefix.trim(),
            value = if (signed == "-" || signed == MINUS_SIGN) number.negate() else number,
            suffix = suffix.trim(),
            fraction = fraction.length,
        )
    }

    /**
     * Capture group numbers shared by DOT_NUMBER and COMMA_NUMBER; both patterns must keep this
     * group order.
     */
    private const val PREFIX = 1
    private const val SIGN = 2
    private const val WHOLE = 3

    private const val FRACTION = 4

    private const val SUFFIX = 5

    // Dot as decimal point, commas grouping thousands.
    private val DOT_NUMBER =
        Regex("""^(\D*?)([+\-−]?)(\d{1,3}(?:,\d{3})+|\d+)(?:\.(\d+))?(\D*)$""")

    // Comma as decimal point; dots or spaces grouping thousands.
    private val COMMA_NUMBER =
        Regex("""^(\D*?)([+\-−]?)(\d{1,3}(?:[.\u00a0\u202f ]\d{3})+|\d+)(?:,(\d+))?(\D*)$""")

    /** A sortable key for a quarter, ISO date or year label, or null if the text is none of these. */
    private fun period(text: String): Long? {
        // Here the quarter is group 1 and the year group 2; YEAR_FIRST has them the other way
        // round.
        QUARTER_FIRST.matchEntire(text)?.let { return quarterKey(it.groupValues[2], it.groupValues[1]) }
        YEAR_FIRST.matchEntire(text)?.let { return quarterKey(it.groupValues[1], it.groupValues[2]) }
        // A date without a day counts as day 0.
        ISO_DATE.matchEntire(text)?.let { m ->
            val (y, mo, d) = m.destructured
            // An unmatched day group is an empty string, so "2023-04" keys as 20230400.
            return dateKey(y.toLong(), mo.toLong(), d.ifEmpty { "0" }.toLong())
        }
        // A year on its own sorts before every quarter and date within it.
        YEAR_ONLY.matchEntire(text)?.let { return dateKey(it.groupValues[1].toLong(), 0, 0) }
        return null
    }

    /**
     * Two-digit months and days give at most 99 * 100 + 99 = 9999, below YEAR_SCALE, so the year
     * never overlaps them.
     */
    private const val YEAR_SCALE = 10_000L
    private const val MONTH_SCALE = 100L
    private const val MONTHS_PER_QUARTER = 3L

    private val QUARTER_FIRST = Regex("""^Q([1-4])\s+((?:19|20)\d{2})$""", RegexOption.IGNORE_CASE)
    private val YEAR_FIRST = Regex("""^((?:19|20)\d{2})\s+Q([1-4])$""", RegexOption.IGNORE_CASE)
    private val YEAR_ONLY = Regex("""^((?:19|20)\d{2})$""")
    private val ISO_DATE = Regex("""^((?:19|20)\d{2})-(\d{2})(?:-(\d{2}))?$""")

    /**
     * For Q3 2023 the month is (3 - 1) * 3 + 1 = 7, giving key 20230700, the same key as
     * "2023-07".
     */
    private fun quarterKey(year: String, quarter: String): Long =
        dateKey(year.toLong(), (quarter.toLong() - 1) * MONTHS_PER_QUARTER + 1, 0)

    /** Year, month and day packed as YYYYMMDD, so keys sort as numbers. */
    private fun dateKey(year: Long, month: Long, day: Long): Long =
        year * YEAR_SCALE + month * MONTH_SCALE + day

    // Non-breaking and figure spaces, also trimmed from the edges of a cell.
    private val OUTER_SPACES = setOf('\u00a0', '\u202f', '\u2007')

    /**
     * Inside this object every no-argument trim() call resolves to this member extension rather
     * than the standard one, so cell edges also lose non-breaking and figure spaces.
     */
    private fun String.trim(): String = trim { it.isWhitespace() || it in OUTER_SPACES }
}
