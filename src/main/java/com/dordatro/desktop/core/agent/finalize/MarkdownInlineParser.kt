/*
 * Parses one range of text into MdInline nodes and throws MarkupRejection for constructs it
 * refuses: raw HTML, autolinks, entities, images, footnotes, reference links and malformed or
 * disallowed links. parse scans from left to right into Pieces, which are finished Nodes plus Runs
 * of '*' or '_'. Once the scan is complete, matchEmphasis pairs the runs, and flatten emits the
 * nodes, delimiters and leftover run text in offset order. Code spans come in already located and
 * are looked up by their start offset.
 */
package com.dordatro.desktop.core.agent.finalize

class MarkdownInlineParser(
    private val text: String,
    codeSpans: List<AnswerRange>,
    private val links: LinkPolicy,
) {
    /**
     * If two spans share a start, associateBy keeps the last one.
     */
    private val spansByStart = codeSpans.associateBy { it.start }

    fun parse(range: AnswerRange): List<MdInline> = parse(range.start, range.end, links = true)

    private fun parse(start: Int, end: Int, links: Boolean): List<MdInline> {
        val pieces = ArrayList<Piece>()
        var index = start
        while (index < end) {
            val code = spansByStart[index]
            val char = text[index]
            index = when {
                // A code span is taken whole only if it ends inside the range. Otherwise its
                // backtick is read like any other character.
                code != null && code.end <= end -> pieces.add(node(codeNode(code))).let { code.end }
                // A backslash before ASCII punctuation becomes an Escape node, and the escaped
                // character becomes a Text node, so "\*" never starts emphasis.
                char == '\\' && index + 1 < end && text[index + 1].isAsciiPunctuation() -> {
                    pieces.add(node(MdInline.Escape(AnswerRange(index, index + 1))))
                    add(pieces, MdInline.Text(AnswerRange(index + 1, index + 2)), index + 2)
                }
                char == '<' -> rejectMarkupOpening(index, end, pieces)
                char == '&' -> rejectEntity(index, end, pieces)
                char == '!' && index + 1 < end && text[index + 1] == '[' -> throw MarkupRejection(UnsafeMarkup.IMAGE, index)
                char == '[' -> bracket(index, end, links, pieces)
                char == '*' || char == '_' -> run(index, end, pieces)
                else -> literal(index, pieces)
            }
        }
        // Emphasis is matched only after the whole range is scanned, because a closer can pair
        // with any earlier opener.
        val runs = pieces.filterIsInstance<Piece.Run>()
        matchEmphasis(runs)
        return flatten(pieces)
    }

    private fun node(inline: MdInline) = Piece.Node(inline)

    private fun add(pieces: MutableList<Piece>, inline: MdInline, next: Int): Int {
        pieces.add(node(inline))
        return next
    }

    private fun codeNode(span: AnswerRange): MdInline.Code {
        var ticks = 0
        // Counts the opening backticks and trims the same number from both ends, so a span over
        // "``x``" has content "x".
        while (text[span.start + ticks] == '`') ticks++
        return MdInline.Code(span, AnswerRange(span.start + ticks, span.end - ticks))
    }

    private fun rejectMarkupOpening(index: Int, end: Int, pieces: MutableList<Piece>): Int {
        val next = if (index + 1 < end) text[index + 1] else ' '
        // '<' stays literal unless a letter, '/', '!' or '?' follows, so "a < b" and "<3" pass. At
        // the range end it behaves as if a space follows.
        if (!next.isLetter() && next != '/' && next != '!' && next != '?') return literal(index, pieces)
        // A scheme-like prefix such as "<https:" is reported as an autolink, and anything else as
        // raw HTML.
        val match = AUTOLINK.matchesAt(text, index)
        throw MarkupRejection(if (match) UnsafeMarkup.AUTOLINK else UnsafeMarkup.RAW_HTML, index)
    }

    private fun rejectEntity(index: Int, end: Int, pieces: MutableList<Piece>): Int {
        val match = ENTITY.matchAt(text, index)
        // An entity such as "&amp;" must end with ';' inside the range. A bare '&' stays literal.
        if (match == null || match.range.last >= end) return literal(index, pieces)
        throw MarkupRejection(UnsafeMarkup.HTML_ENTITY, index)
    }

    private fun literal(index: Int, pieces: MutableList<Piece>): Int = add(pieces, MdInline.Text(AnswerRange(index, index + 1)), index + 1)

    private fun bracket(index: Int, end: Int, links: Boolean, pieces: MutableList<Piece>): Int {
        // A citation such as "[S12]" becomes a Citation node only if it fits in the range and no
        // '(' follows it.
        CITATION.matchAt(text, index)?.let { match ->
            val after = match.range.last + 1
            if (after <= end && (after >= end || text[after] != '(')) {
                return add(pieces, MdInline.Citation(AnswerRange(index, after), match.groupValues[1]), after)
            }
        }
        if (index + 1 < end && text[index + 1] == '^') throw MarkupRejection(UnsafeMarkup.FOOTNOTE, index)
        // A label followed by '[' is a reference link, and a label followed by '(' is an inline
        // link.
        val label = labelEnd(index + 1, end)
        if (label >= 0 && label + 1 < end && text[label + 1] == '[') throw MarkupRejection(UnsafeMarkup.REFERENCE_LINK, index)
        if (label >= 0 && label + 1 < end && text[label + 1] == '(') {
            if (!links) throw MarkupRejection(UnsafeMarkup.LINK_FORM, index)
            var close = label + 2
            // The destination ends at the first ')'. Whitespace, '(' or '<' stops the scan and
            // fails the check below, so "[a](b c)", "[a](b(c))" and "[a]()" are all rejected.
            while (close < end && text[close] != ')' && !text[close].isWhitespace() && text[close] != '(' && text[close] != '<') close++
            if (close >= end || text[close] != ')' || close == label + 2) throw MarkupRejection(UnsafeMarkup.LINK_FORM, index)
            val destination = text.substring(label + 2, close)
            if (!this.links.allows(destination)) throw MarkupRejection(UnsafeMarkup.UNSAFE_URL, index)
            val labelRange = AnswerRange(index + 1, label)
            // The label is parsed again with links off, and the Link node runs from '[' through
            // ')'.
            val inline = MdInline.Link(AnswerRange(index, close + 1), labelRange, parse(labelRange.start, labelRange.end, links = false), destination)
            return add(pieces, inline, close + 1)
        }
        // A '[' with no closing ']', or whose ']' is followed by anything other than '(' or '[',
        // stays literal.
        return literal(index, pieces)
    }

    /**
     * Returns the first unescaped ']' before end, or -1 if a '[', a newline or the start of a code
     * span comes first. A backslash skips the next character.
     */
    private fun labelEnd(start: Int, end: Int): Int {
        var index = start
        while (index < end) {
            when (text[index]) {
                '\\' -> index++
                ']' -> return index
                '[', '\n' -> return -1
                else -> if (spansByStart.containsKey(index)) return -1
            }
            index++
        }
        return -1
    }

    // Left/right flanking delimiter runs; underscores open and close under stricter rules.
    private fun run(index: Int, end: Int, pieces: MutableList<Piece>): Int {
        val char = text[index]
        var next = index
        while (next < end && text[next] == char) next++
        val before = if (index == 0) ' ' else text[index - 1]
        val after = if (next >= text.length) ' ' else text[next]
        // In "a*b" the run is both left and right flanking, "*a" after a space is only left
        // flanking, and "a*" before a space is only right flanking.
        val left = !after.isWhitespace() && (!after.isAsciiPunctuation() || before.isWhitespace() || before.isAsciiPunctuation())
        val right = !before.isWhitespace() && (!before.isAsciiPunctuation() || after.isWhitespace() || after.isAsciiPunctuation())
        // An underscore inside a word, as in "snake_case", flanks on both sides with letters
        // around it, so it can neither open nor close.
        val open = if (char == '*') left else left && (!right || before.isAsciiPunctuation())
        val close = if (char == '*') right else right && (!left || after.isAsciiPunctuation())
        pieces.add(Piece.Run(index, next, char, open, close))
        return next
    }

    /**
     * Keeps a stack of openers. Each closer takes from the nearest earlier opener with the same
     * character: 2 delimiters (strong) when both have at least 2 left, otherwise 1. Openers shrink
     * from the right and closers from the left. For "**a*", one '*' is matched and the first '*'
     * stays text.
     */
    private fun matchEmphasis(runs: List<Piece.Run>) {
        val openers = ArrayList<Piece.Run>()
        for (run in runs) {
            if (run.canClose) {
                while (run.left < run.right) {
                    val opener = openers.indexOfLast { it.char == run.char && it.left < it.right }
                    if (opener < 0) break
                    val prior = openers[opener]
                    val length = if (prior.right - prior.left >= 2 && run.right - run.left >= 2) 2 else 1
                    prior.right -= length
                    prior.delimiters.add(MdInline.EmphasisDelimiter(AnswerRange(prior.right, prior.right + length), length == 2, true))
                    run.delimiters.add(MdInline.EmphasisDelimiter(AnswerRange(run.left, run.left + length), length == 2, false))
                    run.left += length
                    // Openers above the matched one are dropped, so in "*a _b* c_" the '_' pair
                    // never matches and both underscores stay text.
                    while (openers.size > opener + 1) openers.removeAt(openers.lastIndex)
                    if (prior.left == prior.right) openers.removeAt(opener)
                }
            }
            // A run that can both close and open keeps any unconsumed part as a new opener.
            if (run.canOpen && run.left < run.right) openers.add(run)
        }
    }

    private fun flatten(pieces: List<Piece>): List<MdInline> {
        val result = ArrayList<MdInline>()
        for (piece in pieces) when (piece) {
            is Piece.Node -> result.add(piece.inline)
            is Piece.Run -> {
                result.addAll(piece.delimiters)
                if (piece.left < piece.right) result.add(MdInline.Text(AnswerRange(piece.left, piece.right)))
            }
        }
        // Delimiters are added in matching order rather than by position, so the result is sorted
        // by start. Adjacent single-character Text pieces then merge, so "ab" becomes one node.
        return result.sortedBy { it.range.start }.mergeText()
    }

    private fun List<MdInline>.mergeText(): List<MdInline> {
        val result = ArrayList<MdInline>(size)
        for (item in this) {
            val previous = result.lastOrNull()
            if (item is MdInline.Text && previous is MdInline.Text && previous.range.end == item.range.start) {
                result[result.lastIndex] = MdInline.Text(AnswerRange(previous.range.start, item.range.end))
            } else result.add(item)
        }
        return result
    }

    /**
     * Covers the four ASCII punctuation blocks: '!' to '/', ':' to '@', '[' to '`' and '{' to '~'.
     */
    private fun Char.isAsciiPunctuation(): Boolean = this in '!'..'/' || this in ':'..'@' || this in '['..'`' || this in '{'..'~'

    private sealed interface Piece {
        val start: Int
        data class Node(val inline: MdInline) : Piece { override val start: Int get() = inline.range.start }
        class Run(override val start: Int, val end: Int, val char: Char, val canOpen: Boolean, val canClose: Boolean) : Piece {
            /**
             * left and right move inward as delimiters are consumed, and whatever lies between
             * them is emitted as text.
             */
            var left = start
            var right = end
            val delimiters = ArrayList<MdInline.EmphasisDelimiter>()
        }
    }

    private companion object {
        /**
         * 'S' followed by 1 to 4 digits with no leading zero, so "[S1]" through "[S9999]".
         */
        val CITATION = Regex("""\[(S[1-9][0-9]{0,3})]""")
        val ENTITY = Regex("""&#?[A-Za-z0-9]{1,32};""")
        /**
         * A scheme of 2 to 32 characters that starts with a letter, followed by ':'.
         */
        val AUTOLINK = Regex("""<[A-Za-z][A-Za-z0-9+.-]{1,31}:""")
    }
}
