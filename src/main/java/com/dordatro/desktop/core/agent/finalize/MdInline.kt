package com.dordatro.desktop.core.agent.finalize

/** One inline element of a Markdown leaf's content. */
sealed interface MdInline {
    /** The source range of this element. */
    val range: AnswerRange

    /** Literal text by reference. */
    data class Text(override val range: AnswerRange) : MdInline

    /** A backslash escape run (`\X`). */
    data class Escape(override val range: AnswerRange) : MdInline

    /** A `*`/`_` delimiter run, with its strength and whether it opens or closes. */
    data class EmphasisDelimiter(override val range: AnswerRange, val strong: Boolean, val opening: Boolean) : MdInline

    /** An inline code span; [content] is the span interior. */
    data class Code(override val range: AnswerRange, val content: AnswerRange) : MdInline

    /** A link envelope; [label] is the label interior, parsed into [labelInlines]. */
    data class Link(
        override val range: AnswerRange,
        val label: AnswerRange,
        val labelInlines: List<MdInline>,
        val destination: String,
    ) : MdInline

    /** A bracketed citation-label token. */
    data class Citation(override val range: AnswerRange, val label: String) : MdInline
}
