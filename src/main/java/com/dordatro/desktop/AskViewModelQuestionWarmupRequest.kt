/*
 * Wraps a QuestionWarmup as a plain () -> Unit, and each call forwards one request to it.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.warmup.QuestionWarmup

/** Requests question warm-up. */
internal class AskViewModelQuestionWarmupRequest(
    private val receiver: QuestionWarmup,
) : () -> Unit {
    override operator fun invoke() {
        receiver.request()
    }
}
