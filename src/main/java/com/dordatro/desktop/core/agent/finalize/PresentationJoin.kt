package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.BlockKind
import com.dordatro.desktop.core.domain.chat.ChartSpec
import com.dordatro.desktop.core.domain.chat.ColumnType
import com.dordatro.desktop.core.domain.chat.ComparisonAxis
import com.dordatro.desktop.core.domain.chat.Currencies
import com.dordatro.desktop.core.domain.chat.DecimalMark
import com.dordatro.desktop.core.domain.chat.NumberScale
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.domain.chat.PresentationColumn
import com.dordatro.desktop.core.domain.chat.PresentationValues
import com.dordatro.desktop.core.domain.chat.RowGroup

/**
 * Takes the model's [PresentationBlock]s and decides what we actually ship.
 *
 * A presentation block is a JOIN between the model's reading of the answer and the plain
 * text this layer wrote. Every check here is a refusal: unknown column index, block that
 * does not fit, decimals we cannot apply. Refusing is not failing — the table remains the
 * fallback for that block.
 */
object PresentationJoin {

    /** An accepted presentation plus what we did NOT take. */
    data class Joined(
        val presentation: AnswerPresentation?,
        val dropped: Int,
        /** machine-readable reasons. */
        val reasons: List<String> = emptyList(),
    )

    /** A block whose kind could not be filled falls back to a table. */
    const val REASON_KEPT_AS_TABLE = "KEPT_AS_TABLE"
    /**
     * Numeric columns whose unit differs from the first one's were left out of the chart.
     */
    const val REASON_CHART_UNITS_DIFFER = "CHART_UNITS_DIFFER"
    /** The kept tables are a different number than the tables we wrote. */
    const val REASON_TABLES_CHANGED = "TABLES_CHANGED"
    /** One table's contents changed — that block can no longer show our numbers. */
    const val REASON_TABLE_CHANGED = "TABLE_CHANGED"
    /** Individual blocks pass, the answer as a whole does not fit — refusing whole. */
    const val REASON_TOO_LARGE = "TOO_LARGE"

    /** Deepest row-group nesting accepted. */
    private const val MAX_DEPTH = 3
    /** Most chart points (rows times series) accepted. */
    private const val MAX_POINTS = 200

    /**
     * One table rendered to plain text for every decision in this file. [header] is the
     * first row, [body] the rest, and [column] reads one column of the body.
     */
    data class TableText(val rows: List<List<String>>) {
        /**
         * This throws on an empty table. Tables built by tables() always include a header row.
         */
        val header: List<String> get() = rows.first()
        val body: List<List<String>> get() = rows.drop(1)
        /**
         * Short rows read as empty cells rather than failing.
         */
        fun column(index: Int): List<String> = body.map { it.getOrNull(index).orEmpty() }
    }

    /**
     * Every table in an answer as plain text, header row first, built from [answer]'s own
     * block tree.
     */
    fun tables(answer: CanonicalAnswer): List<TableText> =
        answer.blocks.filterIsInstance<MdBlock.Table>().map { table ->
            TableText((listOf(table.header) + table.rows).map { row -> row.map { cellText(answer, it) } })
        }

    /**
     * [written] are the tables we rendered — the truth about their contents. [kept] are the
     * tables in what the presenter said it saw. Only blocks that point at a table verbatim can
     * claim its numbers; the rest remain our own table and text.
     */
    fun join(
        blocks: List<PresentationBlock>,
        written: List<TableText>,
        kept: List<TableText>,
    ): Joined {
        if (blocks.isEmpty()) return Joined(null, 0)
        // Without all its tables the presentation has no claim to being about this answer.
        if (written.size != kept.size) return Joined(null, blocks.size, listOf(REASON_TABLES_CHANGED))
        val reasons = mutableListOf<String>()
        // The first block per table wins. check runs on every distinct block before take(4), so
        // reasons can come from blocks that are then cut.
        val accepted = blocks
            .distinctBy { it.table }
            .mapNotNull { block ->
                val text = kept.getOrNull(block.table)?.takeIf { it == written[block.table] }
                if (text == null) reasons += REASON_TABLE_CHANGED
                text?.let { check(block, it, reasons) }
            }
            .take(4)
        val presentation = AnswerPresentation(blocks = accepted)
            .takeIf { accepted.isNotEmpty() && it.encode().encodeToByteArray().size <= 4096 }
        if (accepted.isNotEmpty() && presentation == null) reasons += REASON_TOO_LARGE
        // Everything not shipped counts as dropped: duplicates per table, changed tables, blocks
        // past the fourth, or all of them when the whole is too large. Example: 6 blocks, two on
        // one table, one on a changed table, gives 4 accepted and 2 dropped.
        return Joined(presentation, dropped = blocks.size - (presentation?.blocks?.size ?: 0), reasons = reasons.distinct())
    }

    /**
     * This never returns null. Every block that reaches it ships, at worst as a plain table.
     */
    private fun check(block: PresentationBlock, table: TableText, reasons: MutableList<String>): PresentationBlock {
        val width = table.header.size
        // 1. Trust nothing: indices must land on the table we wrote, declarations must match
        //    the cells they describe, choices we cannot perform become none.
        val columns = block.columns
            .filter { it.index in 0 until width }.distinctBy { it.index }
            .map { typed(it, table) }
        // An out-of-range sort is cleared; the block itself is kept.
        val sort = block.defaultSort?.takeIf { it.column in 0 until width }
        val checked = block.copy(columns = columns, defaultSort = sort)
        // 2. Render, and degrade instead of dropping: a kind we cannot fill keeps
        //    its columns as a plain table.
        val plain = checked.copy(kind = BlockKind.TABLE, entitiesAre = null, groups = emptyList(), chart = null)
        // Handlers get checked, which still carries the original groups and chart. Each one clears
        // the fields its kind does not use.
        val kept = when (block.kind) {
            BlockKind.TABLE -> plain
            BlockKind.COMPARISON -> comparison(checked, table)
            BlockKind.METRIC_GROUPS -> groups(checked, table)
            BlockKind.CHART -> chart(checked, table, reasons)
        }
        // 3. Record which kind fell back to the table.
        if (kept == null) reasons += "${block.kind.name}_$REASON_KEPT_AS_TABLE"
        return kept ?: plain
    }

    /**
     * The model declared this column's type; we verify before we believe it. A number or
     * percent column stays only if its cells parse with the declared decimal mark and carry
     * a single affix pair; otherwise it degrades to text. Currency and scale survive only if
     * the affixes or the header show them.
     */
    private fun typed(column: PresentationColumn, table: TableText): PresentationColumn {
        val values = table.column(column.index)
        val text = PresentationColumn(column.index, ColumnType.TEXT)
        if (column.type == ColumnType.TEXT) return text
        if (column.type == ColumnType.PERIOD) {
            // A period has no decimal mark.
            return if (PresentationValues.periods(values) != null) column.copy(decimal = null) else text
        }
        // A missing mark is read as DOT, and that default is written back into the column.
        val declared = column.decimal ?: DecimalMark.DOT
        val affix = PresentationValues.affix(values, declared)
        val fits = PresentationValues.numbers(values, declared) != null && affix != null &&
            (column.type != ColumnType.PERCENT || affix.second.contains('%'))
        if (!fits) return text
        // A unit survives only if the header or the affix names it.
        val (prefix, suffix) = affix!!
        // Currency is kept only if one of its known symbols appears as a substring here. A code
        // missing from KNOWN always loses its currency.
        val shown = "$prefix $suffix ${table.header[column.index]}"
        val currency = column.currency?.takeIf { code ->
            Currencies.KNOWN[code].orEmpty().any(shown::contains)
        }
        val scale = column.scale?.takeIf { scaleShown(it, shown) }
        return column.copy(column.index, column.type, declared, currency, scale, null)
    }

    private fun comparison(block: PresentationBlock, table: TableText): PresentationBlock? {
        val axis = block.entitiesAre ?: ComparisonAxis.COLUMNS
        // On the COLUMNS axis the first header cell labels the rows. Example: a 3-cell header and
        // 4 body rows give 2 entities and 4 attributes.
        val entities = if (axis == ComparisonAxis.COLUMNS) table.header.size - 1 else table.body.size
        val attributes = if (axis == ComparisonAxis.COLUMNS) table.body.size else table.header.size - 1
        // Two+ things and one+ thing to compare them on — anything thinner is a table.
        if (entities < 2 || attributes < 1) return null
        return block.copy(entitiesAre = axis, groups = emptyList(), chart = null)
    }

    private fun groups(block: PresentationBlock, table: TableText): PresentationBlock? {
        val rows = table.body.size
        val parentOf = HashMap<Int, Int>()
        for (group in block.groups) {
            // A parent must be an earlier row, so every chain strictly descends and the depth walk
            // always ends. Row 0 can never have a parent.
            if (group.row in 0 until rows && group.parent in 0 until group.row) {
                parentOf.putIfAbsent(group.row, group.parent) // first parent wins, cycles impossible
            }
        }
        if (parentOf.isEmpty()) return null
        // Refuse nesting deeper than MAX_DEPTH.
        if (parentOf.keys.any { depth(it, parentOf) > MAX_DEPTH }) return null
        // HashMap order is unspecified, so groups are sorted by row for a stable output.
        return block.copy(groups = parentOf.map { (r, p) -> RowGroup(r, p) }.sortedBy { it.row }, chart = null)
    }

    private fun chart(block: PresentationBlock, table: TableText, reasons: MutableList<String>): PresentationBlock? {
        val spec = block.chart ?: return null
        val width = table.header.size
        if (spec.x !in 0 until width) return null
        // Series default to every column; keep only numeric ones other than x.
        val numbers = spec.series.ifEmpty { (0 until width) }.distinct()
            .filter { it in 0 until width && it != spec.x }
            .mapNotNull { index ->
                val labelled = block.column(index)
                val values = table.column(index)
                when {
                    labelled != null -> labelled.takeIf { it.type == ColumnType.NUMBER || it.type == ColumnType.PERCENT }
                    // An undeclared column may still be plotted if its cells parse as numbers.
                    PresentationValues.numbers(values, DecimalMark.DOT) != null &&
                        PresentationValues.affix(values, DecimalMark.DOT) != null ->
                        PresentationColumn(index, ColumnType.NUMBER, DecimalMark.DOT)
                    else -> null
                }
            }
        // With nothing to plot the block folds back into the table.
        if (numbers.isEmpty()) return null
        // One unit per chart: types, affixes, currencies and scales must not be mixed.
        fun unit(column: PresentationColumn) = listOf(
            column.type, PresentationValues.affix(table.column(column.index), column.decimal ?: DecimalMark.DOT),
            column.currency, column.scale,
        )
        val first = unit(numbers.first())
        // At most four series. Columns cut by take(4) also record CHART_UNITS_DIFFER, because
        // series is then shorter than numbers. Example: 5 same-unit columns give 4 series plus the
        // reason.
        val series = numbers.filter { unit(it) == first }.map { it.index }.take(4)
        if (series.size < numbers.size) reasons += REASON_CHART_UNITS_DIFFER
        val points = table.body.size * series.size
        // Example: 60 body rows × 4 series = 240 points, which is over 200, so the chart is
        // refused.
        if (points > MAX_POINTS) return null
        // Only inferred columns that actually made it into the series are added. Declared ones are
        // already in columns.
        val filled = numbers.filter { block.column(it.index) == null && it.index in series } // declare only what they assert
        return block.copy(
            columns = block.columns + filled,
            groups = emptyList(),
            chart = ChartSpec(spec.type, spec.x, series),
        )
    }

    /**
     * Depth counts the row itself, so row → parent → grandparent is 3 and is accepted, while a
     * fourth level is refused.
     */
    private fun depth(row: Int, parentOf: Map<Int, Int>): Int {
        var depth = 1; var at = parentOf[row]
        while (at != null) { depth++; at = parentOf[at] }
        return depth
    }

    private val SCALE_WORDS = mapOf(
        NumberScale.THOUSAND to listOf("K", "k", "thousand", "Tsd", "Tausend"),
        NumberScale.MILLION to listOf("M", "m", "mn", "million", "millions", "Mio", "Mio."),
        NumberScale.BILLION to listOf("B", "bn", "billion", "billions", "Mrd", "Mrd."),
    )

    private fun scaleShown(scale: NumberScale, shown: String): Boolean {
        if (scale == NumberScale.ONE) return true
        // A scale word must not touch a letter on either side, so "M" matches "5M" or "M EUR" but
        // not "Mass". Matching is case-sensitive.
        return SCALE_WORDS.getValue(scale).any { word ->
            Regex("(^|[^A-Za-z])${Regex.escape(word)}($|[^A-Za-z])").containsMatchIn(shown)
        }
    }

    /** A cell's plain text, read off the block tree ([CanonicalAnswer]). */
    private fun cellText(answer: CanonicalAnswer, cell: TableCell): String =
        cell.inlines.joinToString("") { inline ->
            when (inline) {
                is MdInline.Text -> answer.textOf(inline.range)
                is MdInline.Code -> answer.textOf(inline.content)
                is MdInline.Link -> inline.labelInlines.filterIsInstance<MdInline.Text>().joinToString("") { answer.textOf(it.range) }
                else -> ""
            }
        }.trim()
}
