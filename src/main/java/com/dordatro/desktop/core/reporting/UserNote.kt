package com.dordatro.desktop.core.reporting

/**
 * The user's free-text note.
 *
 * A value class so that "clipped to [MAX] code points" and "non-blank after sanitising" are properties of the
 * value rather than of any one caller.
 */
@JvmInline
value class UserNote private constructor(val text: String) {

    // Shows only the length, never the note's text.
    override fun toString(): String = "UserNote(${length(text)} characters)"

    companion object {

        /** The longest note, in code points. */
        const val MAX: Int = 500

        /** The property name of the note. */
        const val PROPERTY: String = "note"

        /**
         * Sanitises a free-text note: breaks and controls become spaces, surrounding whitespace trims, and the
         * result clips to [MAX]. Null when nothing survives ŌĆö whitespace-only is *absent*, not a single space.
         */
        fun of(raw: String): UserNote? {
            // Walking code points keeps surrogate pairs together, so only whole characters are
            // replaced; the capacity is a UTF-16 length hint.
            val flattened = buildString(raw.length) {
                raw.codePoints().forEach { point ->
                    if (isBreakOrControl(point)) append(' ') else appendCodePoint(point)
                }
            }.trim()
            if (flattened.isEmpty()) return null
            // trimEnd drops spaces exposed by the cut, so a clipped note can be shorter than MAX.
            return UserNote(
                if (length(flattened) <= MAX) flattened
                else flattened.substring(0, flattened.offsetByCodePoints(0, MAX)).trimEnd()
            )
        }

        /** Length in code points, as displayed; `String.length` counts UTF-16 units. */
        fun length(text: String): Int = text.codePointCount(0, text.length)

        /**
         * Cuts at a code-point boundary without sanitising or trimming; 600 code points keep the
         * first 500, and no surrogate pair is split.
         */
        fun clip(text: String): String =
            if (length(text) <= MAX) text else text.substring(0, text.offsetByCodePoints(0, MAX))

        /** ISO control characters and the Unicode line and paragraph separators. */
        private fun isBreakOrControl(point: Int): Boolean = Character.isISOControl(point) ||
            Character.getType(point).toByte() == Character.LINE_SEPARATOR ||
            Character.getType(point).toByte() == Character.PARAGRAPH_SEPARATOR
    }
}
