package com.dordatro.desktop.core.agent.finalize

/**
 * Mends two ways a model breaks a Markdown table, so the table still renders instead of showing raw pipes:
 *
 *  - **Split tables.** A blank line inside a table ends it. When the next non-blank line after the table is a row
 *    with the header's column count, and not the header of a new table, the blank lines are removed so that row
 *    rejoins the table.
 *  - **Over-wide rows.** Cells beyond the header's column count are dropped, together with their pipes, but only
 *    when every one of them is empty. Cells holding text are never dropped.
 *
 * Lines inside fenced code blocks are never treated as table lines.
 */
internal object BrokenTables {

    const val ISSUE: String = "TABLE_MENDED"

    /**
     * Returns the same instance when nothing was mended; otherwise the lines are joined back together.
     */
    fun mend(markdown: String): String {
        // Splitting on '\n' keeps a trailing empty string, so joining again restores a final
        // newline exactly.
        val lines = markdown.split('\n').toMutableList()
        val fenced = fencedLines(lines)
        var changed = false
        var i = 0
        // A header needs a delimiter line beneath it, so the last line can never start a table.
        while (i < lines.size - 1) {
            if (i !in fenced && isRow(lines[i]) && isDelimiter(lines[i + 1])) {
                val mended = mendTable(lines, fenced, header = i)
                changed = changed || mended.changed
                // mended.end is the first line after the table, so the rows just handled are not
                // scanned again as possible headers.
                i = mended.end
            } else {
                i++
            }
        }
        return if (changed) lines.joinToString("\n") else markdown
    }

    /**
     * Mends one table in place and reports the index of the first line after it.
     */
    private fun mendTable(lines: MutableList<String>, fenced: Set<Int>, header: Int): Mended {
        val columns = cellCount(lines[header])
        var changed = false
        var row = header + 2 // the header and its delimiter are trusted as the author wrote them
        while (true) {
            if (row < lines.size && row !in fenced && isRow(lines[row])) {
                trimEmptyExtras(lines[row], columns)?.let {
                    lines[row] = it
                    changed = true
                }
                row++
                continue
            }
            // Blank lines followed by a row that still belongs to this table: drop the blank lines.
            val next = continuedRow(lines, fenced, row, columns) ?: return Mended(end = row, changed = changed)
            // Removing at [row] each time shifts the continuing line up to [row]; for row 5 and
            // next 7 two removals bring it to 5, and the next pass trims it like any other row.
            repeat(next - row) { lines.removeAt(row) }
            changed = true
        }
    }

    /**
     * The index of the first non-blank line after [row] when blank lines separate it from a row that continues
     * the table, or null when [row] is where the table ends.
     *
     * The continuing line must be an unfenced row with exactly [columns] cells.
     */
    private fun continuedRow(lines: List<String>, fenced: Set<Int>, row: Int, columns: Int): Int? {
        var candidate = row
        while (candidate < lines.size && lines[candidate].isBlank()) candidate++
        if (candidate <= row || candidate >= lines.size || candidate in fenced) return null
        return candidate.takeIf {
            isRow(lines[candidate]) &&
                cellCount(lines[candidate]) == columns &&
                // A row with a delimiter row beneath it is the header of a second table, not part of this one.
                lines.getOrNull(candidate + 1)?.let { isDelimiter(it) } != true
        }
    }

    /** A line whose first non-space character is '|'. */
    private fun isRow(line: String): Boolean = line.trimStart(' ', '\t').startsWith('|')

    private fun isDelimiter(line: String): Boolean {
        val cells = cells(line) ?: return false
        return cells.isNotEmpty() && cells.all { it.trim().matches(DELIMITER_CELL) }
    }

    /**
     * One or more dashes with an optional colon at either end, as in ":---:" or "---".
     */
    private val DELIMITER_CELL = Regex("^:?-+:?$")

    /**
     * A line that is not a row counts as zero cells.
     */
    private fun cellCount(line: String): Int = cells(line)?.size ?: 0

    /**
     * Drops the empty cells a row carries beyond [columns], together with their separators, so the row ends at
     * the pipe closing its last kept cell. Null when there is nothing to drop.
     */
    private fun trimEmptyExtras(line: String, columns: Int): String? {
        val cells = cells(line) ?: return null
        // With 2 columns, "| a | b | |" has cells " a ", " b ", " "; the extra is blank, pipes sit
        // at 0, 4, 8, 10, and cutting after pipe 8 gives "| a | b |".
        if (cells.size <= columns || !cells.subList(columns, cells.size).all { it.isBlank() }) return null
        val separators = pipes(line)
        return line.substring(0, separators[columns] + 1)
    }

    /** The cell texts of a row, skipping a pipe escaped as `\|` and any pipe inside a code span. */
    private fun cells(line: String): List<String>? {
        val separators = pipes(line)
        if (separators.isEmpty()) return null
        val lead = line.substring(0, separators.first())
        if (!lead.isBlank()) return null // text ahead of the first pipe is prose, and this is not a row
        val tail = line.substring(separators.last() + 1)
        // Without a closing pipe the text after the last pipe is a final cell, so "| a | b" gives
        // " a " and " b".
        val bounds = if (tail.isBlank()) separators else separators + line.length
        return bounds.zipWithNext { from, to -> line.substring(from + 1, to) }
    }

    private fun pipes(line: String): List<Int> {
        val separators = mutableListOf<Int>()
        var inCode = false
        var index = 0
        while (index < line.length) {
            when (line[index]) {
                '\\' -> index++
                '`' -> inCode = !inCode
                '|' -> if (!inCode) separators.add(index)
            }
            index++
        }
        return separators
    }

    /**
     * Every line inside, opening or closing a fenced block, so a delimiter row or a pipe shown as code is never
     * read as a table.
     */
    private fun fencedLines(lines: List<String>): Set<Int> {
        val fenced = mutableSetOf<Int>()
        var inFence = false
        lines.forEachIndexed { index, line ->
            val trimmed = line.trimStart()
            val isFence = trimmed.startsWith("```") || trimmed.startsWith("~~~")
            // Adding before toggling puts both the opening and the closing fence line in the set;
            // an unclosed fence covers every line to the end.
            if (inFence || isFence) fenced.add(index)
            if (isFence) inFence = !inFence
        }
        return fenced
    }

    private class Mended(val end: Int, val changed: Boolean)
}
