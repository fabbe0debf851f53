/*
 * Walks the text line by line and keeps at most one fence open at a time. A line accepted by
 * FenceSyntax.open starts a fence, and the lines after it are skipped until FenceSyntax.closes
 * matches that opener. Only lines outside a fence are searched for backtick spans.
 */
package com.dordatro.desktop.core.agent.finalize

/**
 * Scanner over code inside an answer: fenced blocks and one-line inline code spans.
 * An unclosed fence raises [MarkupRejection].
 */
class CodeRegions(val fences: List<Fence>, val spans: List<AnswerRange>) {

    /**
     * range runs from the opening line's start to the closing line's end, and content leaves out
     * both fence lines; "```\n```" gives range (0, 7) with empty content (4, 4).
     */
    data class Fence(val range: AnswerRange, val info: String, val content: AnswerRange)

    val all: List<AnswerRange>
        get() = (fences.map { it.range } + spans).sortedBy { it.start }

    companion object {
        fun of(text: String): CodeRegions {
            val fences = ArrayList<Fence>()
            val spans = ArrayList<AnswerRange>()
            var open: FenceSyntax.Open? = null
            var openStart = 0
            var contentStart = 0
            var lineStart = 0
            // Inline code spans are scanned only while the line is outside a fence.
            while (true) {
                val nl = text.indexOf('\n', lineStart)
                val lineEnd = if (nl < 0) text.length else nl
                val line = text.substring(lineStart, lineEnd)
                val o = open
                if (o == null) {
                    val started = FenceSyntax.open(line, lineStart)
                    if (started != null) {
                        open = started
                        openStart = lineStart
                        // An opener on the last line with no newline sets the content start to
                        // text.length.
                        contentStart = (lineEnd + 1).coerceAtMost(text.length)
                    } else {
                        spans += inlineSpans(text, lineStart, lineEnd)
                    }
                } else if (FenceSyntax.closes(line, o)) {
                    // The end stops before the newline that precedes the closing line, and maxOf
                    // keeps an empty fence from ending before it starts.
                    val content = AnswerRange(contentStart, maxOf(contentStart, lineStart - 1))
                    fences += Fence(AnswerRange(openStart, lineEnd), o.info, content)
                    open = null
                }
                if (nl < 0) break
                lineStart = nl + 1
            }
            open?.let { throw MarkupRejection(UnsafeMarkup.UNCLOSED_FENCE, openStart) }
            return CodeRegions(fences, spans)
        }

        private fun inlineSpans(text: String, start: Int, end: Int): List<AnswerRange> {
            val out = ArrayList<AnswerRange>()
            var i = start
            while (i < end) {
                // A backslash skips the next character, so an escaped backtick never opens a span.
                when (text[i]) {
                    '\\' -> i += 2
                    '`' -> {
                        val len = runLength(text, i, end)
                        // A run of N backticks closes only at a later run of exactly N; in
                        // "``a`b``" the lone backtick at 3 is passed over and the span is (0, 7).
                        val close = findRun(text, i + len, end, len)
                        if (close >= 0) {
                            out += AnswerRange(i, close + len)
                            i = close + len
                        } else {
                            // With no matching run the whole opening run is skipped, so its tail
                            // cannot start a shorter span.
                            i += len
                        }
                    }
                    else -> i++
                }
            }
            return out
        }

        private fun findRun(text: String, from: Int, end: Int, length: Int): Int {
            var j = from
            while (j < end) {
                if (text[j] == '`') {
                    val len = runLength(text, j, end)
                    if (len == length) return j
                    j += len
                } else {
                    j++
                }
            }
            return -1
        }

        private fun runLength(text: String, from: Int, end: Int): Int {
            var j = from
            while (j < end && text[j] == text[from]) j++
            return j - from
        }
    }
}
