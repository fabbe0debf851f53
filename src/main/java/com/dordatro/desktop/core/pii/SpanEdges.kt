package com.dordatro.desktop.core.pii

/**
 * Settles a span's edges on the detected text.
 *
 * Token-classification spans land on tokenizer boundaries rather than word boundaries, so a span
 * can open or close mid-word. This grows a span over the word characters it is already touching,
 * stops at ideographs, and trims surrounding whitespace and punctuation.
 */
object SpanEdges {

    private val PUNCTUATION = setOf(
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.CONNECTOR_PUNCTUATION,
        Character.OTHER_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
    )

    /**
     * All of these are also punctuation, so a joiner left at an edge after growth is trimmed off
     * again.
     */
    private val WORD_JOINERS: Set<Char> = setOf('-', '‐', '‑', '\'', '’')

    /** CJK symbols and punctuation (UTF-16 units), treated like ideographs by [isCjk]. */
    private val CJK_SYMBOLS = 0x3000..0x303F

    /** Halfwidth and fullwidth forms (UTF-16 units). */
    private val FULLWIDTH_FORMS = 0xFF00..0xFFEF

    /** No growth this long: a misaligned span must not swallow the sentence around it. */
    private const val MAX_GROWTH = 40

    /**
     * Returns the settled range for `[start, end)`, or null when nothing is left once whitespace
     * and punctuation are trimmed.
     */
    fun settle(start: Int, end: Int, text: String): IntRange? {
        var s = start.coerceIn(0, text.length)
        // e is clamped to at least s, so a reversed range becomes empty and settles to null.
        var e = end.coerceIn(s, text.length)
        // Trim whitespace first.
        while (s < e && text[s].isWhitespace()) s++
        while (e > s && text[e - 1].isWhitespace()) e--
        // A span that is nothing but whitespace ends here, with no edges worth settling.
        if (s == e) return null
        // Grow while the neighbouring character is word material: `-do-`, `O'Connor`.
        var grown = 0
        // Growth only continues a word the span already touches: in "Jo-Ann" the span [0,2) grows
        // right to [0,6).
        while (s > 0 && grown < MAX_GROWTH && grows(text[s - 1])) {
            s--
            grown++
        }
        // Each side has its own budget, so a span can grow by up to 40 characters on either side.
        grown = 0
        while (e < text.length && grown < MAX_GROWTH && grows(text[e])) {
            e++
            grown++
        }
        // Trim whitespace and punctuation from both edges; a chunk that is all punctuation
        // settles to nothing.
        while (s < e && trimmed(text[s])) s++
        while (e > s && trimmed(text[e - 1])) e--
        return if (e > s) s until e else null
    }

    /** Non-CJK letters, digits, combining marks, and word joiners — word material. */
    private fun grows(c: Char): Boolean =
        !isCjk(c) && (c.isLetterOrDigit() || isMark(c) || c in WORD_JOINERS)

    /** Combining marks, such as a decomposed accent. */
    private fun isMark(c: Char): Boolean =
        when (Character.getType(c).toByte()) {
            // getType returns Int while these constants are Byte, hence toByte.
            Character.NON_SPACING_MARK,
            Character.COMBINING_SPACING_MARK,
            Character.ENCLOSING_MARK,
            -> true
            else -> false
        }

    private fun trimmed(c: Char): Boolean =
        c.isWhitespace() || Character.getType(c).toByte() in PUNCTUATION

    /** Han, Hiragana and Katakana, plus CJK symbols and halfwidth/fullwidth forms. */
    fun isCjk(c: Char): Boolean = when (Character.UnicodeScript.of(c.code)) {
        // This works per UTF-16 unit. A surrogate half is neither CJK nor a letter, so growth
        // stops at characters outside the BMP.
        Character.UnicodeScript.HAN,
        Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA,
        -> true
        else -> c.code in CJK_SYMBOLS || c.code in FULLWIDTH_FORMS
    }
}
