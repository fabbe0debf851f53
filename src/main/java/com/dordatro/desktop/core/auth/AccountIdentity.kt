package com.dordatro.desktop.core.auth

/**
 * The authenticated account as shown to the user. Presentation-only: the
 * display fields are redacted from [toString] so they never reach logs.
 *
 * `subject` is the internal identity key; `displayName` / `displayEmail` are
 * provider text and should be built through [of], which sanitizes them into a
 * single line with no bidi, zero-width or control characters.
 */
data class AccountIdentity(
    val subject: String,
    val displayName: String? = null,
    val displayEmail: String? = null,
) {
    /** Redacted in logs (PII hygiene). */
    override fun toString(): String =
        "AccountIdentity(subject=$subject, displayName=<redacted>, displayEmail=<redacted>)"

    /** True when there is no identity hint (no name, no email). */
    val isEmpty: Boolean get() = displayName == null && displayEmail == null

    companion object {
        /**
         * Sanitizing constructor: the subject passes through unchanged while the
         * two display strings are run through [sanitize].
         */
        fun of(
            subject: String,
            displayName: String?,
            displayEmail: String?,
        ): AccountIdentity =
            AccountIdentity(subject = subject, displayName = sanitize(displayName), displayEmail = sanitize(displayEmail))

        /**
         * Single-line display-string sanitizer. Order: null → drop unsafe chars →
         * whitespace to ' ' → collapse ' ' runs and trim → cap to [MAX_LENGTH].
         * Returns null when nothing is left.
         */
        internal fun sanitize(raw: String?): String? {
            // A null input returns null at once, so an absent display field stays absent.
            if (raw == null) return null
            // Capacity is the input length because the loop only drops or swaps chars, never adds
            // any.
            val out = StringBuilder(raw.length)
            for (c in raw) {
                // Unsafe chars are dropped before folding, so "a<ZWSP> b" becomes "a b" with no
                // gap left behind.
                if (isUnsafe(c)) continue
                // Tabs and newlines become spaces here and are merged below, e.g. "  Ann\t\nLee "
                // gives "Ann Lee".
                out.append(if (c.isWhitespace()) ' ' else c)
            }
            // Collapse space runs and drop leading/trailing spaces.
            val collapsed = out.toString().split(' ').filter { it.isNotEmpty() }.joinToString(" ")
            // Cap to the shared budget last; an empty result becomes null.
            return collapsed.take(MAX_LENGTH).ifEmpty { null }
        }

        /**
         * A char stripped from display strings: a bidi/zero-width format char
         * (see [BIDI_AND_ZERO_WIDTH]) or a control char that is not whitespace
         * (whitespace is kept so the caller folds it to a space).
         */
        private fun isUnsafe(c: Char): Boolean =
            c in BIDI_AND_ZERO_WIDTH || (c.isISOControl() && !c.isWhitespace())

        /**
         * The bidi/zero-width codepoints stripped from display strings. Built from
         * Ints so the source never contains the invisible chars themselves.
         */
        private val BIDI_AND_ZERO_WIDTH: Set<Char> =
            (intArrayOf(
                0x200B, 0x200C, 0x200D, 0x200E, 0x200F, // zero-width + LRM/RLM
                0x2060, 0xFEFF,                         // word-joiner + BOM/ZWNBSP
                0x202A, 0x202B, 0x202C, 0x202D, 0x202E, // LRE/RLE/PDF/LRO/RLO
                0x2066, 0x2067, 0x2068, 0x2069,         // LRI/RLI/FSI/PDI
            ).map { it.toChar() }).toSet()

        /** Maximum length of a sanitized display string. */
        const val MAX_LENGTH = 128
    }
}
