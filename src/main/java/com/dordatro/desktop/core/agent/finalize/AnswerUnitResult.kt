package com.dordatro.desktop.core.agent.finalize

/**
 * A result holds either units or one rejection, never both.
 */
sealed interface AnswerUnitResult {
    /** Text units in construction order, then optionally one coverage unit. */
    data class Partitioned(val units: List<AnswerUnit>) : AnswerUnitResult

    /** The first refusal, its canonical offset (or the end of the text) and,
     *  for `TOO_MANY_UNITS`, the total number of units. */
    data class Rejected(
        val reason: AnswerUnitRejection,
        val canonicalOffset: Int,
        val unitCount: Int? = null,
    ) : AnswerUnitResult
}
