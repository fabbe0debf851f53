/*
 * Models parsed Markdown as a closed set of block variants, each carrying the range it covers.
 * Most variants also hold their parsed inline content.
 */
package com.dordatro.desktop.core.agent.finalize

sealed interface MdBlock {
    val range: AnswerRange

    data class Paragraph(
        override val range: AnswerRange,
        val inlines: List<MdInline>,
    ) : MdBlock

    /**
     * content holds the heading text's own range, separate from the block's full range.
     */
    data class Heading(
        override val range: AnswerRange,
        val level: Int,
        val content: AnswerRange,
        val inlines: List<MdInline>,
    ) : MdBlock

    /**
     * marker and content give separate sub-ranges within the item's range.
     */
    data class ListItem(
        override val range: AnswerRange,
        val ordered: Boolean,
        val depth: Int,
        val marker: AnswerRange,
        val content: AnswerRange,
        val inlines: List<MdInline>,
    ) : MdBlock

    data class Table(
        override val range: AnswerRange,
        val header: List<TableCell>,
        val alignments: List<ColumnAlignment>,
        val rows: List<List<TableCell>>,
    ) : MdBlock

    /**
     * info is kept as a plain string, while the code body is recorded only as a range.
     */
    data class CodeBlock(
        override val range: AnswerRange,
        val info: String,
        val content: AnswerRange,
    ) : MdBlock
}
