/*
 * Turns a question into a short thread title.
 */
package com.dordatro.desktop.core.domain.chat

/** Titles given to new chat threads. */
object ChatTitles {
    /** The longest derived title, in code points, before it is cut with an ellipsis. */
    const val MAX_TITLE_CODE_POINTS = 60

    /**
     * The question's first line with runs of whitespace collapsed, cut at a word boundary to at
     * most [MAX_TITLE_CODE_POINTS] code points. A blank question gives "New chat".
     */
    fun deriveTitle(question: String): String {
        val line = question.trim().lineSequence().firstOrNull().orEmpty().trim().replace(Regex("\\s+"), " ")
        if (line.isEmpty()) return "New chat"
        if (line.codePointCount(0, line.length) <= MAX_TITLE_CODE_POINTS) return line
        // The cut counts code points, so it never splits a surrogate pair.
        val cut = line.substring(0, line.offsetByCodePoints(0, MAX_TITLE_CODE_POINTS))
        // A cut at the last space is used only if it keeps at least half the characters. For
        // example, a 60-character cut whose only space is at index 10 keeps all 60. With no space,
        // substringBeforeLast returns the whole cut.
        val atWord = cut.substringBeforeLast(' ').takeIf { it.length >= cut.length / 2 } ?: cut
        return atWord.trimEnd() + "…"
    }
}
