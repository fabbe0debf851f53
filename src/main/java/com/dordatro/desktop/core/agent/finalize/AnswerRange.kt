/*
 * A half-open [start, end) offset range; init rejects a negative start or an end before start.
 */
package com.dordatro.desktop.core.agent.finalize

data class AnswerRange(val start: Int, val end: Int) {
    init {
        require(start in 0..end) { "invalid range [$start, $end)" }
    }

    val isEmpty: Boolean get() = start == end

    fun covers(other: AnswerRange): Boolean = start <= other.start && other.end <= end

    /**
     * Touching ranges share no character: [0,3) and [3,5) don't overlap.
     */
    fun overlaps(other: AnswerRange): Boolean = start < other.end && other.start < end
}
