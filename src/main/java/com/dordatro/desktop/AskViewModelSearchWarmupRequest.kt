/*
 * Wraps a SearchWarmup as a plain () -> Unit that forwards each call as one request.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.warmup.SearchWarmup

/** Requests search warm-up. */
internal class AskViewModelSearchWarmupRequest(
    private val receiver: SearchWarmup,
) : () -> Unit {
    override operator fun invoke() {
        receiver.request()
    }
}
