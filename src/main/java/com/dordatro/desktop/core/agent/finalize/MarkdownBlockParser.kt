/*
 * Splits the answer text into lines and turns them into a flat list of MdBlock values: code
 * blocks, headings, paragraphs, list items and tables. Inline content is handed to
 * MarkdownInlineParser as offset ranges. parse walks the lines by index, and each block helper
 * appends its block and returns the index of the first line it did not consume. Fences arrive
 * already located, and code spans only serve to ignore pipes inside them when splitting table
 * cells. Markup outside the accepted subset throws MarkupRejection with an UnsafeMarkup kind and
 * the offending offset.
 */
package com.dordatro.desktop.core.agent.finalize

internal class MarkdownBlockParser(
    private val text: String,
    fences: List<CodeRegions.Fence>,
    private val codeSpans: List<AnswerRange>,
    private val inline: MarkdownInlineParser,
) {
    /**
     * Half-open offsets of one line in text, excluding its '\n'.
     */
    private data class Line(val start: Int, val end: Int)

    /**
     * Splits on '\n' only: empty text yields one empty line, a trailing newline yields a final
     * empty line at text.length, and a '\r' stays in the line content.
     */
    private val lines: List<Line> = buildList {
        var start = 0
        while (true) {
            val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            add(Line(start, end))
            if (end == text.length) break
            start = end + 1
        }
    }

    /**
     * A fence is recognised only when its range starts exactly at a line start.
     */
    private val fencesByStart: Map<Int, CodeRegions.Fence> = fences.associateBy { it.range.start }

    fun parse(): List<MdBlock> {
        val blocks = mutableListOf<MdBlock>()
        var index = 0

        while (index < lines.size) {
            val line = lines[index]
            val content = text.substring(line.start, line.end)

            val fence = fencesByStart[line.start]
            if (fence != null) {
                blocks += MdBlock.CodeBlock(fence.range, fence.info, fence.content)
                // Resumes after the first line whose end reaches the fence end, which is the line
                // holding the closing fence.
                index = lines.indexOfFirst { it.end >= fence.range.end } + 1
                continue
            }

            when {
                content.isBlank() -> index++

                else -> {
                    // Runs only on a block's first line; following lines are judged by
                    // startsBlock.
                    rejectUnsupported(content, line.start)
                    // Order matters: "    - x" matches LIST_ITEM before the indented-code check,
                    // so only indented non-list lines and tab-indented lines are rejected.
                    index = when {
                        content.startsWith('|') -> table(index, blocks)
                        content.matches(HEADING) -> heading(index, blocks)
                        content.matches(LIST_ITEM) -> listItem(index, blocks)
                        content.startsWith("    ") || content.startsWith('\t') ->
                            throw MarkupRejection(UnsafeMarkup.INDENTED_CODE, line.start)
                        else -> paragraph(index, blocks)
                    }
                }
            }
        }

        return blocks
    }

    private fun rejectUnsupported(content: String, offset: Int) {
        when {
            // Without MULTILINE, ^ anchors these patterns to the line start, so contains tests a
            // line prefix.
            content.contains(BLOCKQUOTE) ->
                throw MarkupRejection(UnsafeMarkup.BLOCKQUOTE, offset)
            content.matches(THEMATIC_BREAK) ->
                throw MarkupRejection(UnsafeMarkup.THEMATIC_BREAK, offset)
            content.contains(REFERENCE_DEFINITION) ->
                throw MarkupRejection(UnsafeMarkup.REFERENCE_LINK, offset)
        }
    }

    /**
     * Lines that end a paragraph or a list item's continuation; reference definitions and indented
     * lines are not among them.
     */
    private fun startsBlock(index: Int): Boolean {
        val line = lines[index]
        val content = text.substring(line.start, line.end)
        return content.isBlank() ||
                fencesByStart.containsKey(line.start) ||
                content.startsWith('|') ||
                content.matches(HEADING) ||
                content.matches(LIST_ITEM) ||
                content.contains(BLOCKQUOTE) ||
                content.matches(THEMATIC_BREAK)
    }

    private fun paragraph(first: Int, blocks: MutableList<MdBlock>): Int {
        var last = first
        while (last + 1 < lines.size && !startsBlock(last + 1)) {
            val next = lines[last + 1]
            // "===" under a paragraph line is rejected here, while a "---" underline matches
            // THEMATIC_BREAK, ends the paragraph, and is rejected on the next pass.
            if (text.substring(next.start, next.end).matches(SETEXT_UNDERLINE)) {
                throw MarkupRejection(UnsafeMarkup.SETEXT_HEADING, next.start)
            }
            last++
        }
        val range = AnswerRange(lines[first].start, lines[last].end)
        blocks += MdBlock.Paragraph(range, inline.parse(range))
        return last + 1
    }

    private fun heading(index: Int, blocks: MutableList<MdBlock>): Int {
        val line = lines[index]
        val match = HEADING.matchEntire(text.substring(line.start, line.end))!!
        val level = match.groupValues[1].length
        // For "## Title", group 2 starts at 3, so the content starts at line.start + 3. A bare
        // "##" has no group 2 and gets an empty range at line end.
        val contentStart = match.groups[2]?.let { line.start + it.range.first } ?: line.end
        val content = AnswerRange(contentStart, line.end)
        blocks += MdBlock.Heading(AnswerRange(line.start, line.end), level, content, inline.parse(content))
        return index + 1
    }

    private fun listItem(first: Int, blocks: MutableList<MdBlock>): Int {
        val line = lines[first]
        val match = LIST_ITEM.matchEntire(text.substring(line.start, line.end))!!
        val indent = match.groupValues[1].length
        // Two spaces per level: an indent of 6–7 spaces is depth 3, and 8 spaces (depth 4) is
        // rejected.
        val depth = indent / 2
        if (depth > MAX_LIST_DEPTH) throw MarkupRejection(UnsafeMarkup.LIST_TOO_DEEP, line.start)

        // Regex ranges are inclusive, hence the +1; for "  12. foo" the marker covers offsets 2..5
        // and the content starts at 6.
        val marker = match.groups[2]!!.range.let { AnswerRange(line.start + it.first, line.start + it.last + 1) }
        val contentStart = line.start + match.groups[LIST_CONTENT_GROUP]!!.range.first
        var last = first
        // A list item owns its hard-wrapped continuation lines.
        while (last + 1 < lines.size && !startsBlock(last + 1)) last++
        val range = AnswerRange(line.start, lines[last].end)
        val content = AnswerRange(contentStart, range.end)
        // The first non-space character is a digit only for ordered markers such as "1." or "3)".
        val ordered = text[line.start + indent].isDigit()

        blocks += MdBlock.ListItem(range, ordered, depth, marker, content, inline.parse(content))
        return last + 1
    }

    private fun table(first: Int, blocks: MutableList<MdBlock>): Int {
        val headerLine = lines[first]
        val rule = lines.getOrNull(first + 1)
            ?: throw MarkupRejection(UnsafeMarkup.TABLE_SHAPE, headerLine.start, detail = "NO_DELIMITER_ROW")

        val header = cells(headerLine, "NO_DELIMITER_ROW")
        val delimiter = cells(
            rule,
            if ("--" in text.substring(rule.start, rule.end)) "DELIMITER_CELLS" else "NO_DELIMITER_ROW",
        ).map { text.substring(it.start, it.end) }
        // For example, "| a | b |" followed by "| x | y |" fails here, while "|---|x|" passes here
        // but fails the next check.
        if (delimiter.none { it.matches(DELIMITER_CELL) }) {
            throw MarkupRejection(UnsafeMarkup.TABLE_SHAPE, rule.start, detail = "NO_DELIMITER_ROW")
        }
        // Each delimiter cell must look like "---", ":--", "--:" or ":-:", and the column count
        // must equal the header's.
        if (delimiter.size != header.size || !delimiter.all { it.matches(DELIMITER_CELL) }) {
            throw MarkupRejection(UnsafeMarkup.TABLE_SHAPE, rule.start, detail = "DELIMITER_CELLS")
        }

        var index = first + 2
        val rows = mutableListOf<List<TableCell>>()
        while (index < lines.size && text.substring(lines[index].start, lines[index].end).startsWith('|')) {
            val row = cells(lines[index], "NO_DELIMITER_ROW")
            // Rows narrower than the header are kept as they are; the detail carries the 1-based
            // body row number.
            if (row.size > header.size) {
                throw MarkupRejection(
                    UnsafeMarkup.TABLE_SHAPE,
                    lines[index].start,
                    detail = "ROW_TOO_WIDE:${rows.size + 1}",
                )
            }
            rows += row.map(::cell)
            index++
        }

        blocks += MdBlock.Table(
            range = AnswerRange(headerLine.start, lines[index - 1].end),
            header = header.map(::cell),
            alignments = delimiter.map(::alignment),
            rows = rows,
        )
        return index
    }

    private fun cell(range: AnswerRange) = TableCell(range, inline.parse(range))

    /** Splits one strict table row into trimmed cell ranges; unescaped, non-code `|` only. */
    private fun cells(line: Line, detail: String): List<AnswerRange> {
        val pipes = mutableListOf<Int>()
        // A backslash skips the next character, so "\|" never separates cells.
        var index = line.start
        while (index < line.end) {
            when (text[index]) {
                '\\' -> index++
                '|' -> if (codeSpans.none { index >= it.start && index < it.end }) pipes += index
            }
            index++
        }

        // Every row must begin with a separating pipe at its first column.
        if (pipes.firstOrNull() != line.start) {
            throw MarkupRejection(UnsafeMarkup.TABLE_SHAPE, line.start, detail = detail)
        }
        // A blank tail means the row closes with a pipe; otherwise the line end bounds the last
        // cell. For "| a | b |" the pipes are 0, 4, 8, and the cells trim to "a" and "b".
        val endBounds = if (text.substring(pipes.last() + 1, line.end).isBlank()) pipes else pipes + line.end
        return endBounds.zipWithNext { left, right -> trim(left + 1, right) }
    }

    private fun trim(start: Int, end: Int): AnswerRange {
        var from = start
        var to = end
        // Only spaces are trimmed; an empty cell "||" yields an empty range.
        while (from < to && text[from] == ' ') from++
        while (to > from && text[to - 1] == ' ') to--
        return AnswerRange(from, to)
    }

    private fun alignment(cell: String): ColumnAlignment {
        val edge = cell.trim()
        return when {
            // Checked before the one-sided cases so that ":-:" is CENTER.
            edge.startsWith(':') && edge.endsWith(':') -> ColumnAlignment.CENTER
            edge.endsWith(':') -> ColumnAlignment.RIGHT
            edge.startsWith(':') -> ColumnAlignment.LEFT
            else -> ColumnAlignment.NONE
        }
    }

    private companion object {
        const val MAX_LIST_DEPTH = 3
        /**
         * Group of LIST_ITEM holding the item text; since that text must start with a non-space
         * character, "- " alone becomes a paragraph.
         */
        const val LIST_CONTENT_GROUP = 3
        val HEADING = Regex("""^(#{1,6})(?: +(.*))?$""")
        val LIST_ITEM = Regex("""^( *)([-*+]|[0-9]{1,9}[.)]) +(\S.*)$""")
        val BLOCKQUOTE = Regex("""^ {0,3}>""")
        /**
         * Three or more of one character, such as "* * *"; being checked first, "- - -" is
         * rejected rather than read as a list.
         */
        val THEMATIC_BREAK = Regex("""^ {0,3}([-*_])(?: *\1){2,} *$""")
        val SETEXT_UNDERLINE = Regex("""^ {0,3}=+ *$""")
        val REFERENCE_DEFINITION = Regex("""^ {0,3}\[[^\]]+]:""")
        val DELIMITER_CELL = Regex("""^:?-+:?$""")
    }
}
