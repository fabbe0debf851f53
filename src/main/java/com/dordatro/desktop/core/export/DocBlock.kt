package com.dordatro.desktop.core.export

/**
 * A block in the rendered document.
 */
sealed interface DocBlock {
    /**
     * A paragraph of inline runs in order; an empty [inlines] list is not rejected.
     */
    data class Paragraph(val inlines: List<DocInline>) : DocBlock
    /**
     * A heading with its [level] stored as given; nothing here bounds the level, so consumers must
     * handle any Int.
     */
    data class Heading(val level: Int, val inlines: List<DocInline>) : DocBlock

    /**
     * A bullet or numbered list item at the given [depth], with an optional [number] and a
     * [startsList] flag for the first item of a list.
     */
    data class ListItem(
        val ordered: Boolean,
        val depth: Int,
        val inlines: List<DocInline>,
        val number: Int? = null,
        val startsList: Boolean = false,
    ) : DocBlock

    /** A table with a header row, body rows and column [alignments]. Cells are inline runs. */
    data class Table(
        val header: List<List<DocInline>>,
        val rows: List<List<List<DocInline>>>,
        val alignments: List<DocAlign>,
    ) : DocBlock

    /** A code block. */
    data class Code(val text: String) : DocBlock
}
