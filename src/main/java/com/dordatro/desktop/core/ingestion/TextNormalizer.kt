package com.dordatro.desktop.core.ingestion

object TextNormalizer {
    private const val MAX_CONSECUTIVE_BLANK_LINES = 2

    /**
     * Unifies line endings to '\n', strips NUL characters, trims trailing whitespace
     * of each line and keeps at most [MAX_CONSECUTIVE_BLANK_LINES] blank lines in a row.
     */
    fun normalize(text: String): String {
        // Replace "\r\n" before lone '\r'; in the other order each CRLF would become two line
        // breaks.
        val unified = text
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\u0000", "")
        val result = StringBuilder(unified.length)
        var blankRun = 0
        var first = true
        for (line in unified.splitToSequence('\n')) {
            val trimmed = line.trimEnd()
            // Whitespace-only lines count as blank because trimEnd runs first.
            if (trimmed.isEmpty()) {
                blankRun += 1
                // Blank lines past the second in a row are dropped, e.g. "a\n\n\n\nb" (three blank
                // lines) becomes "a\n\n\nb".
                if (blankRun > MAX_CONSECUTIVE_BLANK_LINES) continue
            } else {
                blankRun = 0
            }
            if (!first) result.append('\n')
            result.append(trimmed)
            first = false
        }
        return result.toString()
    }
}
