/*
 * Scans text one UTF-16 unit at a time, joining valid surrogate pairs into code points, to find
 * control, bidirectional, invisible and Unicode tag characters. strip removes them and counts what
 * it removed, while check throws a MarkupRejection at the first one found. Both use classify for
 * single units.
 */
package com.dordatro.desktop.core.agent.finalize

object MarkdownCharacterGuard {
    private const val TAG_FIRST = 0xE0000
    private const val TAG_LAST = 0xE007F
    // Unicode tag characters; they only occur as surrogate pairs.
    private val TAG_CHARACTERS = TAG_FIRST..TAG_LAST
    private val BIDI = "\u061C\u200E\u200F\u202A\u202B\u202C\u202D\u202E\u2066\u2067\u2068\u2069".toSet()
    private val INVISIBLE = "\u00AD\u200B\u2060\u2061\u2062\u2063\u2064\uFEFF".toSet()

    /**
     * Returns the cleaned text and the number of UTF-16 units removed. A tag character counts as
     * 2, so "a" followed by U+E0041 and U+200B gives ("a", 3).
     */
    fun strip(text: String): Pair<String, Int> {
        val out = StringBuilder(text.length)
        var removed = 0
        var index = 0
        while (index < text.length) {
            val char = text[index]
            // A valid pair is handled as a whole, so a non-tag astral character is kept. An
            // unpaired surrogate falls through to classify and is treated as a control character.
            if (char.isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate()) {
                val point = Character.toCodePoint(char, text[index + 1])
                if (point in TAG_CHARACTERS) removed += 2 else out.append(char).append(text[index + 1])
                index += 2
                continue
            }
            if (classify(char) == null) out.append(char) else removed++
            index++
        }
        return out.toString() to removed
    }

    fun check(text: String) {
        var index = 0
        while (index < text.length) {
            val char = text[index]
            if (char.isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate()) {
                val point = Character.toCodePoint(char, text[index + 1])
                // The reported index is the index of the high surrogate.
                if (point in TAG_CHARACTERS) throw MarkupRejection(UnsafeMarkup.INVISIBLE_CHARACTER, index)
                index += 2
                continue
            }
            val rejection = classify(char)
            if (rejection != null) throw MarkupRejection(rejection, index)
            index++
        }
    }

    private fun classify(char: Char): UnsafeMarkup? = when {
        // Tab, newline and carriage return must be tested first, because isISOControl would also
        // flag them.
        char == '\t' || char == '\n' || char == '\r' -> null
        char.isISOControl() || char == '\u2028' || char == '\u2029' || char.isSurrogate() -> UnsafeMarkup.CONTROL_CHARACTER
        char in BIDI -> UnsafeMarkup.BIDI_CONTROL
        char in INVISIBLE -> UnsafeMarkup.INVISIBLE_CHARACTER
        else -> null
    }
}
