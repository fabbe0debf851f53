package com.dordatro.desktop.ui.components

/** One renderable block of an assistant message. */
sealed interface MessagePart {
    data class Paragraph(val inlines: List<InlinePart>) : MessagePart
    /**
     * No range is enforced on level here.
     */
    data class Heading(val level: Int, val inlines: List<InlinePart>) : MessagePart
    /**
     * The bullet is kept as the marker text itself, not a fixed glyph; depth holds the nesting
     * level.
     */
    data class ListItem(val depth: Int, val bullet: String, val inlines: List<InlinePart>) : MessagePart
    /**
     * Each cell is its own list of inline parts, so one cell can mix styled runs; header marks a
     * header row, distinct from the structured Table block.
     */
    data class TableRow(val cells: List<List<InlinePart>>, val header: Boolean) : MessagePart
    /**
     * A parsed table with its per-column alignments, limits, typed columns and an
     * optional default sort. [typed] and [defaultSort] default to empty / none.
     */
    data class Table(
        val header: List<AnswerTableCell>,
        val rows: List<AnswerTableRow>,
        val alignments: List<TableAlign>, // per source column
        val limits: AnswerTableLimits,
        val typed: Map<Int, TypedColumn> = emptyMap(),
        val defaultSort: TableSort? = null,
    ) : MessagePart
    /** A table presented as a comparison between entities, laid out as rows or as columns. */
    data class Comparison(val table: Table, val entitiesAreRows: Boolean) : MessagePart
    /**
     * Pre-grouped view of a table: carries the unchanged table plus the index->parent
     * column map used to nest leaf columns under parent headers. [parentOf] is
     * index->parent column index.
     */
    data class MetricGroups(val table: Table, val parentOf: Map<Int, Int>) : MessagePart
    /**
     * A numeric result table presented as a chart instead of raw rows. [x]/[series] are
     * column indices into [table]. [leftOut] lists any dropped columns.
     */
    data class Chart(val table: Table, val bars: Boolean, val x: Int, val series: List<Int>, val leftOut: List<String> = emptyList()) : MessagePart
    /** A fenced code / <pre> block. */
    data class Code(val text: String) : MessagePart
}
