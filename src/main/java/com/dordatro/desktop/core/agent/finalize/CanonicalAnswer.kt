package com.dordatro.desktop.core.agent.finalize

/**
 * The typed form of a sanitized answer: [blocks] is the structure for rendering, [claims] the citation spans
 * found in [text].
 */
class CanonicalAnswer internal constructor(
    val text: String,
    val blocks: List<MdBlock>,
    /** One span per citation found in a text leaf. */
    val claims: List<ClaimSpan>,
    /** For each position in [text], the offset of that character in the source answer. */
    private val sourceOffsets: IntArray,
    val claimsLosingText: List<String> = emptyList(),
) {
    /** Every citation in [blocks], in document order, including those inside link labels. */
    val citations: List<MdInline.Citation>
        get() = blocks
            .flatMap { inlinesOf(it) }
            .flatMap { flatten(it) }
            .filterIsInstance<MdInline.Citation>()

    /**
     * canonicalIndex must be a position in the offsets array; anything outside it throws.
     */
    fun sourceOffset(canonicalIndex: Int): Int = sourceOffsets[canonicalIndex]

    /**
     * The end of the range is exclusive, as with substring, and a range outside text throws.
     */
    fun textOf(range: AnswerRange): String = text.substring(range.start, range.end)

    companion object {
        // Code blocks yield no inlines, so citations written inside code are never counted.
        fun inlinesOf(block: MdBlock): List<MdInline> = when (block) {
            is MdBlock.Paragraph -> block.inlines
            is MdBlock.Heading -> block.inlines
            is MdBlock.ListItem -> block.inlines
            // The inlines of every header and body cell, so citations inside a table are found too.
            is MdBlock.Table -> (block.header + block.rows.flatten()).flatMap { it.inlines }
            is MdBlock.CodeBlock -> emptyList()
        }

        /** The inline itself followed by everything inside a link's label, depth first. */
        private fun flatten(inline: MdInline): List<MdInline> =
            if (inline is MdInline.Link) listOf(inline) + inline.labelInlines.flatMap { flatten(it) }
            else listOf(inline)
    }
}
