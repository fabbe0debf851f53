package com.dordatro.desktop.core.agent

import java.text.BreakIterator
import java.util.Locale

/**
 * Bounded-text helpers: measures count code points, cuts fall on
 * character-cluster boundaries, and every deletion leaves an explicit
 * marker naming how many characters were removed.
 */
object TextExcerpt {

    /** A length expressed in code points. */
    fun codePoints(text: String): Int = text.codePointCount(0, text.length)

    /** A possibly clipped text and the number of code points removed from it. */
    data class Excerpt(val text: String, val omitted: Int) {
        val isWhole: Boolean get() = omitted == 0
    }

    /** The explicit deletion marker. */
    fun marker(omitted: Int): String = "\n[… $omitted characters omitted …]\n"

    /**
     * Joint head/tail clipping at cluster boundaries once [text] exceeds
     * [threshold]: the head keeps at most [head] code points, the tail at
     * most [tail], and the marker between them names how much was removed.
     */
    fun excerpt(text: String, threshold: Int, head: Int, tail: Int): Excerpt {
        require(threshold >= 0 && head >= 0 && tail >= 0) { "bounds are non-negative" }
        val size = codePoints(text)
        if (size <= threshold || head + tail >= size) return Excerpt(text, 0)
        val breaks = boundaries(text)
        // Boundary 0 always qualifies, so a head, possibly empty, is always found; a cluster
        // straddling the limit is left out whole.
        val headEnd = breaks.last { text.codePointCount(0, it) <= head }
        // The last boundary is text.length, where the tail count is 0, so a start is always found;
        // it never precedes headEnd, so head and tail never overlap.
        val tailStart = breaks.first { it >= headEnd && text.codePointCount(it, text.length) <= tail }
        val omitted = text.codePointCount(headEnd, tailStart)
        return Excerpt(text.substring(0, headEnd) + marker(omitted) + text.substring(tailStart), omitted)
    }

    /**
     * Clips [text] so that the result, marker included, stays within
     * [maxChars]; returns null when the budget cannot even hold the marker.
     */
    fun toFit(text: String, maxChars: Int): Excerpt? {
        val size = codePoints(text)
        // The marker is sized for omitting all size code points, the largest possible count: size
        // 1000 and maxChars 100 give slack 32, room 68, head 40, tail 28.
        val markerSlack = codePoints(marker(size))
        val room = maxChars - markerSlack
        val headMax = room * 3 / 5
        return when {
            // Checked before the room, so text already within maxChars comes back whole even when
            // the marker could not fit.
            size <= maxChars -> Excerpt(text, 0)
            room < 0 -> null
            else -> excerpt(text, maxChars, headMax, room - headMax)
        }
    }

    /**
     * Head-only clipping at the last cluster boundary at or under [max]
     * code points.
     */
    fun head(text: String, max: Int): Excerpt {
        require(max >= 0) { "bounds are non-negative" }
        val size = codePoints(text)
        if (size <= max) return Excerpt(text, 0)
        val headEnd = boundaries(text).last { text.codePointCount(0, it) <= max }
        return Excerpt(text.substring(0, headEnd), size - text.codePointCount(0, headEnd))
    }

    /** Every character-cluster boundary of [text], from index 0. */
    private fun boundaries(text: String): List<Int> {
        val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
        breaks.setText(text)
        val result = mutableListOf<Int>()
        var index = breaks.first()
        while (index != BreakIterator.DONE) {
            result += index
            index = breaks.next()
        }
        return result
    }
}
