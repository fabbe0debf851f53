package com.dordatro.desktop.core.agent.finalize

/**
 * Normalizes line structure: every line ending becomes `\n`, trailing spaces and tabs are removed, and
 * outside a fenced code block whitespace-only lines are dropped, a run of them between two emitted lines
 * becoming a single blank line. Inside an open fence blank lines are kept. Every output character keeps
 * the offset it came from in the source.
 */
object LineNormalizer {

    /** Normalizes line endings and whitespace-only lines, returning the text with its origin map. */
    fun normalize(source: String): MappedText {
        val out = StringBuilder(source.length)
        // One extra slot holds the final entry that maps the end of the text.
        val origin = ArrayList<Int>(source.length + 1)
        var fence: FenceSyntax.Open? = null
        // The pending terminator belongs to the previous emitted line and is mapped to its END.
        var previousTerminator = -1
        // Whitespace-only lines are not emitted; they turn the next line break into a blank line.
        var pendingBlank = false
        for (line in lines(source)) {
            var end = line.end
            // Trailing spaces and tabs are removed inside fences too.
            while (end > line.start && (source[end - 1] == ' ' || source[end - 1] == '\t')) end -= 1
            val content = source.substring(line.start, end)
            if (fence == null && content.isEmpty()) {
                // Blank lines before the first emitted line leave `pendingBlank` false and are
                // dropped. Trailing ones emit nothing because no line follows them.
                pendingBlank = previousTerminator >= 0
                continue
            }
            if (previousTerminator >= 0) {
                // Both newlines of a blank-line break map to the same source offset: the previous
                // line's terminator.
                repeat(if (pendingBlank) 2 else 1) {
                    out.append('\n')
                    origin += previousTerminator
                }
            }
            pendingBlank = false
            for (index in line.start until end) {
                out.append(source[index])
                origin += index
            }
            // The terminator is the untrimmed line end, i.e. the offset of the source `\r` or
            // `\n`.
            previousTerminator = line.terminator
            fence = when (val open = fence) {
                // The fence state changes only after the line is emitted, so the fence lines
                // themselves follow the outside-fence rules.
                null -> FenceSyntax.open(content, line.start)
                else -> when (FenceSyntax.closes(content, open)) {
                    true -> null
                    false -> open
                }
            }
        }
        // The end of the text maps to the end of the source.
        origin += source.length
        return MappedText(out.toString(), origin.toIntArray())
    }

    private data class Line(val start: Int, val end: Int, val terminator: Int)

    private fun lines(source: String): List<Line> {
        val lines = mutableListOf<Line>()
        var start = 0
        while (true) {
            var end = start
            while (end < source.length && source[end] != '\n' && source[end] != '\r') end += 1
            // Text ending in a line break yields a final empty line, which is dropped outside a
            // fence.
            lines += Line(start, end, end)
            if (end == source.length) break
            start = when {
                // `\r\n` counts as one break, and a lone `\r` also ends a line.
                source[end] == '\r' && end + 1 < source.length && source[end + 1] == '\n' -> end + 2
                else -> end + 1
            }
        }
        return lines
    }
}
