package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException

import kotlinx.coroutines.delay

/**
 * Retries [attempt] while it fails with [SyncErrorCode.KEY_WRAP_MISSING], sleeping [delayMillis]
 * between tries; on the final attempt the failure propagates to the caller.
 *
 * [attempts] must be at least 1. Only `KEY_WRAP_MISSING` is retried; every other [SyncException]
 * (and any non-sync throwable) propagates immediately.
 */
suspend fun <T> retryWhileKeyWrapsInFlight(
    attempts: Int,
    delayMillis: Long,
    attempt: suspend () -> T,
): T {
    require(attempts >= 1) { "attempts must be at least 1" }
    // Only attempts - 1 tries are guarded: with attempts = 3, two calls may retry, then one final
    // call.
    repeat(attempts - 1) {
        try {
            return attempt()
        } catch (failure: SyncException) {
            if (failure.code != SyncErrorCode.KEY_WRAP_MISSING) throw failure
            delay(delayMillis)
        }
    }
    // This try is unguarded, so its KEY_WRAP_MISSING reaches the caller without delay.
    return attempt()
}
