package com.dordatro.desktop.ui.components

import java.text.Collator
import com.dordatro.desktop.core.domain.chat.PresentationValues
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Locale

internal fun tableTextCollator(): Collator = Collator.getInstance().apply {
    // Secondary strength ignores case but keeps accents distinct.
    strength = Collator.SECONDARY
    // Precomposed and combining accent forms compare equal.
    decomposition = Collator.CANONICAL_DECOMPOSITION
}

/**
 * Decides how a column reads, and turns that reading into row order.
 */
object AnswerTableModel {
    // Group indices of NUMBER_CELL.
    private const val PREFIX = 1
    private const val SIGN = 2
    private const val WHOLE = 3
    private const val FRACTION = 4
    private const val SUFFIX = 5

    private const val MINUS_SIGN = "\u2212"

    /** A decimal part of exactly this many digits may be a thousands group instead. */
    private const val THOUSANDS_GROUP = 3

    /** The marks a table answer uses for a cell it has no value for (the labels are [PresentationValues.MISSING_WORDS]). */
    private val DASHES = setOf("-", "–", "—", "−")

    /** The spaces that can pad a cell without being part of its value. */
    private val OUTER_SPACES = setOf('\u00A0', '\u202F', '\u2007')

    fun isMissing(plain: String): Boolean {
        val text = trimOuter(plain)
        return text.isEmpty() ||
            text in DASHES ||
            PresentationValues.MISSING_WORDS.any { it.equals(text, ignoreCase = true) }
    }

    /**
     * The key of every cell of one column, decided for the column as a whole: periods when
     * [TablePeriods] reads the column, otherwise numbers when every present cell is one, otherwise text.
     * Missing cells always get [CellKey.Missing].
     */
    fun columnKeys(
        rows: List<AnswerTableRow>,
        column: Int,
    ): List<CellKey> {
        // A row too short for this column reads as empty, and so as missing.
        val values = rows.map { row -> row.cells.getOrNull(column)?.plain?.let(::trimOuter).orEmpty() }
        val periods = TablePeriods.keys(values)
        val numbers = if (periods == null) numericKeys(values) else null
        return values.mapIndexed { index, value ->
            when {
                // Missing cells are checked first, so a period or number key is never taken for
                // them.
                isMissing(value) -> CellKey.Missing
                periods != null -> CellKey.Period(periods[index]!!.toLong())
                numbers != null -> CellKey.Number(numbers[index]!!)
                else -> CellKey.Text(value)
            }
        }
    }

    /**
     * How a column reads, from the keys of its cells:
     *
     * - **[ColumnKind.PERIOD]** when any cell is keyed as a period.
     * - **[ColumnKind.NUMBER]** otherwise, when any cell is keyed as a number.
     * - **[ColumnKind.TEXT]** otherwise.
     */
    fun columnKind(
        rows: List<AnswerTableRow>,
        column: Int,
    ): ColumnKind {
        val keys = columnKeys(rows, column)
        return when {
            // Periods are checked before numbers, which decides a column holding both.
            keys.any { it is CellKey.Period } -> ColumnKind.PERIOD
            keys.any { it is CellKey.Number } -> ColumnKind.NUMBER
            else -> ColumnKind.TEXT
        }
    }

    /**
     * The rows in the order the header asks for, empty cells last whichever way that is.
     *
     * Without a sort the rows return to their original order. A caller that holds the reading per
     * column passes it as [typed] and it is not recomputed.
     */
    fun sorted(
        rows: List<AnswerTableRow>,
        sort: TableSort?,
        collator: Collator = tableTextCollator(),
        typed: TypedColumn? = null,
    ): List<AnswerTableRow> {
        if (sort == null) return rows.sortedBy { it.originalIndex }
        // A typed column is ordered by the reading it was given.
        val keys =
            if (typed != null) {
                // Typed keys are indexed by originalIndex, not by position in rows. A row beyond
                // them counts as missing.
                rows.map { row -> typed.keys.getOrNull(row.originalIndex) ?: CellKey.Missing }
            } else {
                columnKeys(rows, sort.column)
            }
        val keyed = rows.zip(keys)
        val present = keyed.filter { it.second != CellKey.Missing }
        val missing = keyed.filter { it.second == CellKey.Missing }
        val byKey = Comparator<Pair<AnswerTableRow, CellKey>> { a, b -> compareKeys(a.second, b.second, collator) }
        // The sort is stable, so equal keys keep the order of the incoming rows.
        val ordered = present.sortedWith(if (sort.descending) byKey.reversed() else byKey)
        // Missing rows are appended after the reversal, so they stay last in either direction.
        return ordered.map { it.first } + missing.map { it.first }
    }

    /**
     * The rows with at least one cell containing the query. Matching ignores accents and case.
     */
    fun filtered(
        rows: List<AnswerTableRow>,
        query: String,
    ): List<AnswerTableRow> {
        // The query is folded the same way as the cells, so both are compared in one form.
        val needle = fold(query.trim())
        if (needle.isEmpty()) return rows
        return rows.filter { row -> row.cells.any { fold(it.plain).contains(needle) } }
    }

    /** Strips accents and folds case, so that a filter treats "É" and "e" alike. */
    fun fold(text: String): String =
        Normalizer
            .normalize(text, Normalizer.Form.NFKD)
            .replace(COMBINING_MARKS, "")
            .uppercase(Locale.ROOT)
            .lowercase(Locale.ROOT)

    private fun compareKeys(
        a: CellKey,
        b: CellKey,
        collator: Collator,
    ): Int =
        when {
            // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 sort as equal.
            a is CellKey.Number && b is CellKey.Number -> a.value.compareTo(b.value)
            a is CellKey.Text && b is CellKey.Text -> collator.compare(a.value, b.value)
            a is CellKey.Period && b is CellKey.Period -> a.value.compareTo(b.value)
            // Keys of different kinds compare as equal.
            else -> 0
        }

    // --- number columns ----------------------------------------------------

    /** A cell holding one number, with optional words before and after it. */
    private val NUMBER_CELL = Regex("""^(\D*?)([+\-−]?)(\d+)(?:\.(\d+))?(\D*)$""")

    /** The combining accents stripped by [fold]. */
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    /**
     * The numeric value of every cell of one column, `null` for missing cells, or `null` for the whole
     * column when it does not read as one kind of number.
     */
    private fun numericKeys(values: List<String>): List<BigDecimal?>? {
        val present = values.filterNot { isMissing(it) }
        if (present.isEmpty()) return null
        // One cell that is not a number disclaims the column.
        val parsed = present.map { parse(it) ?: return null }
        return when {
            // Different words in front of the numbers are not one quantity.
            parsed.map { it.prefix }.distinct().size != 1 -> null
            // Nor are different words after them.
            parsed.map { it.suffix }.distinct().size != 1 -> null
            // When every decimal part has three digits, the point may be a thousands separator.
            parsed.map { it.fractionDigits }.filter { it > 0 }.toSet() == setOf(THOUSANDS_GROUP) -> null
            else -> {
                val iterator = parsed.iterator()
                // Missing cells were skipped when parsing, in the same order, so each present
                // value takes the next parsed number. For example, ["3", "", "5"] gives [3, null,
                // 5].
                values.map { raw -> if (isMissing(raw)) null else iterator.next().value }
            }
        }
    }

    /** A number read from the text of one cell, with the words around it. */
    private class Parsed(
        val prefix: String,
        val value: BigDecimal,
        val suffix: String,
        val fractionDigits: Int,
    )

    private fun parse(raw: String): Parsed? {
        // `２４` is 24 and counts as 24, but only once it has been read as what it is.
        val folded = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        val match = NUMBER_CELL.matchEntire(folded)?.groupValues ?: return null
        val prefix = match[PREFIX]
        val suffix = match[SUFFIX]
        // Digits left in the words around the number mean the cell is not one number.
        if (prefix.any(Char::isDigit) || suffix.any(Char::isDigit)) return null
        val integer = match[WHOLE]
        /**
         * groupValues yields an empty string when the optional decimal part is absent.
         */
        val fraction = match[FRACTION]
        val numeral = if (fraction.isEmpty()) integer else "$integer.$fraction"
        /**
         * NFKC does not turn U+2212 into a hyphen, so it is checked separately. A "+" or no sign
         * gives a positive value.
         */
        val negative = match[SIGN] == "-" || match[SIGN] == MINUS_SIGN
        /**
         * Trimming lets "$ 5" and "$5" share the prefix "$". For "€ 12.50" the prefix is "€", the
         * value 12.50 and fractionDigits 2.
         */
        return Parsed(prefix.trim(), BigDecimal(numeral).let { if (negative) it.negate() else it }, suffix.trim(), fraction.length)
    }

    /** Trims whitespace and the padding spaces in [OUTER_SPACES] off a value. */
    private fun trimOuter(text: String): String = text.trim { it.isWhitespace() || it in OUTER_SPACES }
}
