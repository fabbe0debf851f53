package com.dordatro.desktop.core.warmup

/**
 * Runs every registered warmup step, in order, when a new question starts.
 */
class QuestionWarmup(private val steps: List<() -> Unit>) {
    fun request() {
        // Steps run synchronously in list order, so an exception from one skips the remaining
        // steps and reaches the caller.
        steps.forEach { it() }
    }
}
