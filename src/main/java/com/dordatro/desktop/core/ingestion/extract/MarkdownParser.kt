/*
 * Splits Markdown lines into blocks in one forward pass: fenced code, headings and
 * blank-line-separated paragraphs each become a SourceBlock anchored to its 1-based line range. A
 * stack of heading frames tracks the current nesting, and every emitted block copies the stack's
 * titles as its heading path. Paragraph lines build up until a heading, a fence, a blank line or
 * the end of input flushes them. Text is normalized when a block is emitted, and blocks that
 * normalize to blank are dropped.
 */
package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.ingestion.TextNormalizer

/**
 * Parses Markdown lines into line-anchored [SourceBlock]s with heading
 * ancestry. Not thread-safe: single-use per document.
 */
internal class MarkdownParser(
    private val lines: List<String>,
) {
    private val blocks = mutableListOf<SourceBlock>()

    private val headingStack = mutableListOf<HeadingFrame>()

    private val paragraphLines = mutableListOf<String>()

    private var paragraphStartLine = 0

    /**
     * Walks every line. Blank separators and headings flush the open
     * paragraph; heading ancestry updates before emission so headings
     * carry themselves and their parents in their breadcrumb.
     */
    fun parse(): List<SourceBlock> {
        var lineIndex = 0
        while (lineIndex < lines.size) {
            val line = lines[lineIndex]
            val lineNumber = lineIndex + 1
            // The match runs on the trimmed line, so indented headings still count; the regex
            // needs whitespace after one to six hashes, so "#tag" or "#######" stays paragraph
            // text.
            val heading = if (isFenceDelimiter(line)) null else HEADING_REGEX.matchEntire(line.trim())
            when {
                isFenceDelimiter(line) -> {
                    flushParagraph()
                    // consumeFence returns the index just past the closing fence, so `continue`
                    // skips the shared increment below.
                    lineIndex = consumeFence(lineIndex)
                    continue
                }

                heading != null -> {
                    flushParagraph()
                    handleHeading(heading, line, lineNumber)
                }

                line.isBlank() -> {
                    flushParagraph()
                }

                else -> {
                    // The start line is recorded only when a paragraph opens; later lines are
                    // assumed to follow on directly, which holds because every blank line flushes.
                    if (paragraphLines.isEmpty()) paragraphStartLine = lineNumber
                    paragraphLines += line
                }
            }
            lineIndex += 1
        }
        flushParagraph()
        return blocks
    }

    /** Pops same-or-deeper frames, pushes this heading, emits it as a block. */
    private fun handleHeading(
        heading: MatchResult,
        rawLine: String,
        lineNumber: Int,
    ) {
        val level = heading.groupValues[1].length
        val title = heading.groupValues[2].trim()
        // Example: with a stack of A(1), B(2), C(3), a new level-2 heading D pops C and B, leaving
        // A and D.
        while (headingStack.isNotEmpty() && headingStack.last().level >= level) {
            headingStack.removeLast()
        }
        headingStack.add(HeadingFrame(level, title))
        // The raw line, hashes included, is emitted after the push, so a heading's path ends with
        // its own title.
        emit(text = rawLine, lineStart = lineNumber, lineEnd = lineNumber)
    }

    /** Consumes a fenced code block verbatim; returns the next line index. */
    private fun consumeFence(openIndex: Int): Int {
        // A closing fence must start with the opener's first three characters, so a ~~~ line does
        // not end a ``` block.
        val marker = lines[openIndex].trimStart().take(FENCE_MARKER_LENGTH)
        var lineIndex = openIndex + 1
        while (lineIndex < lines.size &&
            !lines[lineIndex].trimStart().startsWith(marker)
        ) {
            lineIndex += 1
        }
        // For an unclosed fence, lineIndex reaches lines.size and is clamped to the last index, so
        // the rest of the file becomes one code block.
        val closeIndex = minOf(lineIndex, lines.size - 1)
        val code = lines.subList(openIndex, closeIndex + 1).joinToString("\n")
        emit(text = code, lineStart = openIndex + 1, lineEnd = closeIndex + 1)
        return closeIndex + 1
    }

    private fun flushParagraph() {
        if (paragraphLines.isEmpty()) return
        val lineEnd = paragraphStartLine + paragraphLines.size - 1
        emit(
            text = paragraphLines.joinToString("\n"),
            lineStart = paragraphStartLine,
            lineEnd = lineEnd,
        )
        paragraphLines.clear()
    }

    private fun emit(
        text: String,
        lineStart: Int,
        lineEnd: Int,
    ) {
        val normalized = TextNormalizer.normalize(text)
        if (normalized.isBlank()) return
        blocks +=
            SourceBlock(
                text = normalized,
                anchor = SourceAnchor.MarkdownAnchor(lineStart, lineEnd),
                headingPath = headingStack.map { it.title },
            )
    }

    private fun isFenceDelimiter(line: String): Boolean {
        val trimmed = line.trimStart()
        return trimmed.startsWith("```") || trimmed.startsWith("~~~")
    }

    private data class HeadingFrame(
        val level: Int,
        val title: String,
    )

    private companion object {
        val HEADING_REGEX = Regex("^(#{1,6})\\s+(.+)$")

        const val FENCE_MARKER_LENGTH = 3
    }
}
