package com.dordatro.desktop.core.search.assemble

import java.text.Normalizer

/**
 * Builds display snippets from chunk text: query-term-aware, character-bounded,
 * and never splitting a surrogate pair.
 *
 * Text and terms are compatibility-normalized (NFKD), stripped of non-spacing
 * marks and lowercased before matching, so a query spelled with plain ASCII
 * ("cafe") still finds — and centers on — an accented occurrence ("café") in
 * the source text. Every folded character keeps the index of the code point it
 * came from, so a match maps back to its position in the original text.
 */
class SnippetBuilder {

    /**
     * Returns [text] trimmed when it exceeds [maxChars]: centered on the
     * earliest query-term occurrence when it starts at or beyond half of
     * [maxChars], otherwise the cut-off head. Ellipses bookend the cuts.
     */
    fun build(text: String, terms: List<String>, maxChars: Int): String {
        // The centered form spends two characters on ellipses, so at least one must remain for
        // text.
        require(maxChars > 2) { "maxChars too small for a useful snippet" }
        if (text.length <= maxChars) return text

        val matchStart = earliestMatchStart(text, terms)
        // A match starting before half of maxChars always falls inside the head snippet, because
        // the head's cut never snaps back to or below half its budget.
        return if (matchStart != null && matchStart >= maxChars / 2) {
            centeredSnippet(text, matchStart, maxChars)
        } else {
            headSnippet(text, maxChars)
        }
    }

    /**
     * Index in [text] of the earliest occurrence of any folded term, or null
     * when no term matches.
     */
    private fun earliestMatchStart(text: String, terms: List<String>): Int? {
        if (terms.isEmpty()) return null
        val (folded, indexMap) = fold(text)
        var best: Int? = null
        for (term in terms) {
            val foldedTerm = fold(term).first
            if (foldedTerm.isEmpty()) continue
            val position = folded.indexOf(foldedTerm)
            if (position < 0) continue
            // The folded position maps back to where its source code point starts, so the result
            // indexes the original text.
            val original = indexMap[position]
            if (best == null || original < best) {
                best = original
            }
        }
        return best
    }

    /**
     * Each folded char records its source index: "é" folds to "e", which maps to the é, and a
     * ligature expanding to two letters maps both to the same index.
     */
    private fun fold(text: String): Pair<String, IntArray> {
        val out = StringBuilder(text.length)
        val map = ArrayList<Int>(text.length)
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            val charCount = Character.charCount(codePoint)
            // NFKD splits accents off as combining marks, which the filter then drops.
            val normalized = Normalizer.normalize(String(Character.toChars(codePoint)), Normalizer.Form.NFKD)
                .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
                .lowercase()
            for (ch in normalized) {
                out.append(ch)
                map.add(i)
            }
            i += charCount
        }
        return out.toString() to map.toIntArray()
    }

    private fun headSnippet(text: String, maxChars: Int): String {
        val ellipsis = 1
        val budget = maxChars - ellipsis
        // One character goes to the trailing ellipsis. If no whitespace appears after the budget's
        // midpoint, the hard cut is kept.
        val end = snapBackToWordBoundary(text, safeCut(text, budget), budget / 2)
        return text.substring(0, end).trimEnd() + ELLIPSIS
    }

    private fun centeredSnippet(text: String, matchStart: Int, maxChars: Int): String {
        val ellipsis = 2
        val budget = maxChars - ellipsis
        // Leading context is a third of the budget. With maxChars 62 the budget is 60, so the
        // start sits 20 characters before the match, then moves forward to a word start if one
        // lies before the match.
        val start = snapForwardToWordBoundary(
            text,
            safeCut(text, (matchStart - budget / LEADING_CONTEXT_DIVISOR).coerceAtLeast(0)),
            matchStart,
        )
        // Whatever the leading context didn't use goes after the match.
        val room = budget - (matchStart - start)
        val rawEnd = safeCut(text, (matchStart + room).coerceAtMost(text.length))
        // A cut at the text's end needs no word snapping and no ellipsis.
        val end = if (rawEnd == text.length) rawEnd else snapBackToWordBoundary(text, rawEnd, matchStart)
        val prefix = if (start > 0) ELLIPSIS else ""
        val suffix = if (end < text.length) ELLIPSIS else ""
        return prefix + text.substring(start, end).trim() + suffix
    }

    private fun snapBackToWordBoundary(text: String, index: Int, minimum: Int): Int {
        var cut = index
        while (cut > minimum && cut > 0 && !text[cut - 1].isWhitespace()) cut--
        return if (cut > minimum) cut else index
    }

    private fun snapForwardToWordBoundary(text: String, index: Int, maximum: Int): Int {
        if (index == 0) return 0
        var cut = index
        while (cut < maximum && !text[cut - 1].isWhitespace()) cut++
        return if (cut < maximum) cut else index
    }

    /** Moves a cut that would split a surrogate pair back to the pair's start. */
    private fun safeCut(text: String, index: Int): Int {
        var cut = index.coerceIn(0, text.length)
        // A low surrogate at the cut means a pair straddles it.
        if (cut in 1 until text.length && text[cut].isLowSurrogate()) cut--
        return cut
    }

    private companion object {
        const val ELLIPSIS = "…"
        // Share of the budget given to context before the match when centered.
        const val LEADING_CONTEXT_DIVISOR = 3
    }
}
