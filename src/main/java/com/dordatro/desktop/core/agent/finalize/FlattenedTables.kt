/*
 * Rebuilds markdown tables collapsed onto one line, giving the header, the delimiter and each row
 * their own line. restore scans for delimiter rows, and unflatten uses each delimiter's pipe count
 * to find the header before it and the complete rows after it, stopping at a following collapsed
 * table's header. Each rewrite returns the offset where scanning resumes.
 */
package com.dordatro.desktop.core.agent.finalize

object FlattenedTables {
    const val ISSUE = "FLATTENED_TABLE"

    /**
     * A delimiter row with at least two cells of three or more dashes, each with optional
     * alignment colons.
     */
    private val DELIMITER = Regex("""\|(?:[ \t]*:?-{3,}:?[ \t]*\|){2,}""")

    private class Fixed(val text: String, val resumeAt: Int)

    fun restore(markdown: String): String {
        var text = markdown
        var from = 0
        while (true) {
            val match = DELIMITER.find(text, from) ?: return text
            val fixed = unflatten(text, match)
            if (fixed == null) {
                // The match is skipped if the delimiter is alone on its line, has no matching
                // header, or leaves stray pipes.
                from = match.range.last + 1
                continue
            }
            text = fixed.text
            from = fixed.resumeAt
        }
    }

    private fun unflatten(text: String, m: MatchResult): Fixed? {
        val lineStart = text.lastIndexOf('\n', m.range.first - 1) + 1
        val lineEnd = text.indexOf('\n', m.range.last + 1).let { if (it < 0) text.length else it }
        // Other text on the delimiter's own line is what marks the table as collapsed.
        val sameLine = text.substring(lineStart, m.range.first).isNotBlank()
            || text.substring(m.range.last + 1, lineEnd).isNotBlank()
        if (!sameLine) return null

        val columns = m.value.pipes().size - 1
        // Example: for "Intro | A | B | |---|---|", columns is 2, so the header starts at the
        // third unescaped pipe from the end, giving "| A | B |".
        val headerStart = headerStart(text, lineStart, m.range.first, columns) ?: return null

        // Rows are collected only up to the next collapsed table's header, so that table is left
        // for a later pass of the loop.
        val rows = rowsAfter(text, m.range.last + 1, nextTableStart(text, m.range.last + 1, lineEnd), columns)
        val tableEnd = rows.lastOrNull()?.let { it.last + 1 } ?: (m.range.last + 1)

        val stretchEnd = nextTableStart(text, tableEnd, lineEnd)
        // Leftover unescaped pipes before the next table or the line end leave this match
        // unchanged.
        if (text.substring(tableEnd, stretchEnd).pipes().isNotEmpty()) return null

        val before = text.substring(0, headerStart).trimEnd(' ', '\t')
        val after = text.substring(tableEnd).trimStart(' ', '\t')
        val table = buildString {
            append(text, headerStart, m.range.first)
            trimTrailingBlanks(this)
            append('\n').append(m.value)
            rows.forEach { append('\n').append(text, it.first, it.last + 1) }
        }
        val lead = paragraphBefore(before)
        val tail = if (after.isEmpty() || after.startsWith('\n')) after else "\n\n$after"
        // Resuming right after the rebuilt table makes the loop rescan the tail, which may hold
        // further collapsed tables.
        return Fixed("$lead$table$tail", (lead + table).length)
    }

    private fun paragraphBefore(before: String): String = when {
        before.isEmpty() -> ""
        before.endsWith("\n\n") -> before
        before.endsWith('\n') -> "$before\n"
        else -> "$before\n\n"
    }

    private fun nextTableStart(text: String, from: Int, lineEnd: Int): Int {
        val next = DELIMITER.find(text, from) ?: return lineEnd
        if (next.range.last >= lineEnd) return lineEnd
        return headerStart(text, from, next.range.first, next.value.pipes().size - 1) ?: lineEnd
    }

    /**
     * Returns null unless the header ends in a pipe and holds enough pipes for the column count.
     */
    private fun headerStart(text: String, lineStart: Int, delimiter: Int, columns: Int): Int? {
        val header = text.substring(lineStart, delimiter).trimEnd(' ', '\t')
        if (!header.endsWith('|')) return null
        val pipes = header.pipes()
        if (pipes.size < columns + 1) return null
        return lineStart + pipes[pipes.size - columns - 1]
    }

    private fun rowsAfter(text: String, from: Int, lineEnd: Int, columns: Int): List<IntRange> {
        val rows = mutableListOf<IntRange>()
        var at = from
        while (true) {
            var p = at
            while (p < lineEnd && (text[p] == ' ' || text[p] == '\t')) p++
            if (p >= lineEnd || text[p] != '|') break
            var end = p
            repeat(columns) {
                // A row without enough pipes ends the table, so only complete rows are kept.
                end = nextPipe(text, end + 1, lineEnd) ?: return rows
            }
            rows += p..end
            at = end + 1
        }
        return rows
    }

    private fun nextPipe(text: String, from: Int, end: Int): Int? {
        var i = from
        while (i < end) {
            // A pipe preceded by a backslash is escaped cell content, not a separator.
            if (text[i] == '|' && (i == 0 || text[i - 1] != '\\')) return i
            i++
        }
        return null
    }

    private fun String.pipes(): List<Int> = indices.filter { this[it] == '|' && (it == 0 || this[it - 1] != '\\') }

    // Drops trailing spaces and tabs from the builder in place.
    private fun trimTrailingBlanks(builder: StringBuilder) {
        while (builder.isNotEmpty() && (builder.last() == ' ' || builder.last() == '\t')) {
            builder.setLength(builder.length - 1)
        }
    }
}
