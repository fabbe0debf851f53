package com.dordatro.desktop.core.reporting

/**
 * Scrubs an exception message before it may leave the machine.
 *
 * The rule is: **anything that is not already-safe becomes `‹removed›`** — not anything that
 * looks risky. A token has to *earn* its way into an upload. Class names are the one run-time
 * thing allowed as-is.
 *
 * Part of the allowlist lives in [SafeValue].
 */
class MessageCleaner(
    private val maxChars: Int,
) {
    fun clean(message: String?): String? {
        // A zero limit yields null, not an empty string.
        if (message.isNullOrBlank() || maxChars == 0) return null
        // Quoted spans go before the whitespace split, so a quoted span with spaces collapses to
        // one marker.
        val withoutQuotes = QUOTED.replace(message, "‹removed›")
        val tokens =
            withoutQuotes
                .split(WHITESPACE)
                .filter(String::isNotEmpty)
                .map { token -> cleanWord(token) }
        // The cut comes after collapsing and may end mid-word.
        return collapse(tokens.joinToString(" ")).take(maxChars)
    }

    private fun cleanWord(word: String): String {
        // Peel the punctuation a *sentence* leaves on a word before judging it. Only characters
        // that cannot be part of the value are peeled; `.` is peeled at the end only, so `a.b`
        // is left alone.
        val lead = word.takeWhile { it in EDGE_PUNCTUATION }
        val afterLead = word.drop(lead.length)
        val trail = afterLead.takeLastWhile { it in EDGE_PUNCTUATION || it == '.' }
        val core = afterLead.dropLast(trail.length)
        // Pure punctuation and existing markers pass through unchanged.
        if (core.isEmpty() || core == "‹removed›") return word
        val cleaned = if (isSafeWord(core)) core else "‹removed›"
        return lead + cleaned + trail
    }

    private fun isSafeWord(core: String): Boolean {
        // Class names are tested first because their dots and slashes would fail every later rule.
        if (CLASS_NAME.matches(core)) return core.length <= MAX_CLASS_NAME_LENGTH
        // Addresses, queries, mentions.
        if (core.any { it in PATH_OR_ADDRESS }) return false
        // Numbers are tested before the dot rule, so `3.5` and `-42` pass but `12345` (five
        // digits) does not.
        if (NUMBER.matches(core)) return core.count(Char::isDigit) < LONG_NUMBER_DIGITS
        // Files and versions: a dot means the user named something.
        if (core.contains('.')) return false
        // Catches digits embedded in a word, e.g. `id12345x`.
        if (LONG_DIGITS.containsMatchIn(core)) return false
        if (core.length > MAX_WORD_LENGTH) return false
        return SafeValue.isSafe(core) || PLAIN_WORD.matches(core)
    }

    /** Collapse runs of `‹removed›` (which adjacent rejected tokens produce) into one marker. */
    private fun collapse(text: String): String = REPEATED_REMOVED.replace(text, "‹removed›")

    private companion object {
        /** A number with this many digits or more is rejected. */
        const val LONG_NUMBER_DIGITS = 5
        const val MAX_WORD_LENGTH = 32

        /** Upper bound on the length of an accepted class name. */
        const val MAX_CLASS_NAME_LENGTH = 160

        const val PATH_OR_ADDRESS = "/\\@~=%&?#"

        /**
         * Punctuation a sentence wraps around a value. Excludes `.` at the front (`.hidden` is
         * part of the value) and anything that can occur inside one.
         */
        const val EDGE_PUNCTUATION = ",;:()[]{}<>!"

        /** Quoted spans in the common quote styles. */
        val QUOTED = Regex("\"[^\"]*\"|'[^']*'|`[^`]*`|“[^”]*”|‘[^’]*’|«[^»]*»")
        val WHITESPACE = Regex("\\s+")
        val NUMBER = Regex("^-?\\d+(\\.\\d+)?$")

        /** Five or more digits in a row; `status-500` has only three. */
        val LONG_DIGITS = Regex("\\d{$LONG_NUMBER_DIGITS,}")

        /** A lone word: capitalised or not, at most 32 letters. */
        val PLAIN_WORD = Regex("^[A-Za-z][a-z]{0,31}$")

        /**
         * A fully qualified JVM class name under a known package root, dotted or slashed.
         * Requires the root *and* an uppercase class segment, so `Error.kt` and `Ok` cannot match.
         */
        val CLASS_NAME =
            run {
                val roots =
                    "java|javax|jdk|sun|kotlin|kotlinx|com.sun|com.dordatro|org.jetbrains|org.sqlite|org.apache|io.ktor|ai.djl|ai.onnxruntime"
                val forms =
                    listOf("/", "\\.").map { sep ->
                        val root = roots.replace(".", sep)
                        "(?:$root)(?:$sep[a-z_][a-z0-9_]*)*$sep[A-Z][A-Za-z0-9_]*(?:\\$[A-Za-z0-9_]+)*"
                    }
                Regex("^(?:${forms.joinToString("|")})$")
            }

        // Matches markers separated only by spaces or `,;:`, e.g. `‹removed›, ‹removed›` becomes
        // one `‹removed›`.
        val REPEATED_REMOVED = Regex.escape("‹removed›").let { "$it(?:[\\s,;:]+$it)+" }.toRegex()
    }
}
