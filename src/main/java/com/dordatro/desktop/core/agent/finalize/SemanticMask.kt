package com.dordatro.desktop.core.agent.finalize

/**
 * Projects a canonical answer onto a per-character mask: true = markup, false = text a reader sees.
 * Fenced code content is fully text; for code spans and links only the delimiters are markup.
 */
internal object SemanticMask {
    fun markup(answer: CanonicalAnswer): BooleanArray {
        // Defaults to markup, so anything outside a block's content, such as list markers or table
        // pipes, stays markup.
        val mask = BooleanArray(answer.text.length) { true }
        for (block in answer.blocks) when (block) {
            is MdBlock.CodeBlock -> fill(mask, block.content, false)
            is MdBlock.Paragraph -> text(mask, block.range, block.inlines)
            is MdBlock.ListItem -> text(mask, block.content, block.inlines)
            is MdBlock.Heading -> text(mask, block.content, block.inlines)
            is MdBlock.Table -> (block.header + block.rows.flatten()).forEach {
                text(mask, it.content, it.inlines)
            }
        }
        return mask
    }

    /** A textual container: semantic everywhere except markup constructs found recursively inside. */
    private fun text(mask: BooleanArray, container: AnswerRange, inlines: List<MdInline>) {
        // The container is cleared first, then inline constructs are re-marked; reversing this
        // order would erase them.
        fill(mask, container, false)
        inlines.forEach { mark(mask, it) }
    }

    private fun mark(mask: BooleanArray, inline: MdInline) {
        when (inline) {
            is MdInline.Text -> Unit
            is MdInline.Link -> {
                fill(mask, AnswerRange(inline.range.start, inline.label.start), true)
                fill(mask, AnswerRange(inline.label.end, inline.range.end), true)
                // Label text stays readable, while escapes and emphasis nested in the label are
                // still marked.
                inline.labelInlines.forEach { mark(mask, it) }
            }
            is MdInline.Code -> {
                // Only the backtick delimiters are marked, and span content is never scanned for
                // nested markup.
                fill(mask, AnswerRange(inline.range.start, inline.content.start), true)
                fill(mask, AnswerRange(inline.content.end, inline.range.end), true)
            }
            is MdInline.Escape, is MdInline.EmphasisDelimiter, is MdInline.Citation ->
                fill(mask, inline.range, true)
        }
    }

    private fun fill(mask: BooleanArray, range: AnswerRange, value: Boolean) {
        // The end index is exclusive, so an empty range leaves the mask unchanged.
        for (i in range.start until range.end) mask[i] = value
    }
}
