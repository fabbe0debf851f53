package com.dordatro.desktop.core.agent

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Awaits [block] under a wall-clock [timeoutMillis] budget that only accrues while unpaused.
 * While [paused] is true the budget freezes; resuming restarts it with whatever remained.
 *
 * Timeout is signalled by cancelling the work coroutine with [ToolTimeoutException], surfacing
 * the timeout as an exception distinct from user/parent cancellation. The watchdog is tied to
 * a child scope, so parent cancellation still cancels it cleanly.
 */
suspend fun <T> withPausableTimeout(
    timeoutMillis: Long,
    paused: StateFlow<Boolean>,
    nanoTime: () -> Long = System::nanoTime,
    block: suspend () -> T,
): T = coroutineScope {
    val work = async { block() }
    val watchdog = launch {
        var remaining = timeoutMillis
        while (true) {
            paused.first { !it } // wait until unpaused (no-op if already unpaused)
            val start = nanoTime()
            // A zero or negative budget times out immediately here.
            val elapsed = withTimeoutOrNull(remaining) {
                paused.first { it } // wait until paused; null means budget ran out while running
            }
            if (elapsed == null) {
                work.cancel(ToolTimeoutException())
                return@launch
            }
            // Integer division drops sub-millisecond parts, so 2_700_000 ns of running time
            // deducts only 2 ms from the budget.
            remaining -= (nanoTime() - start) / NANOS_PER_MILLI
            if (remaining <= 0) {
                work.cancel(ToolTimeoutException())
                return@launch
            }
            // else: paused with remaining budget → loop, freeze budget until next resume
        }
    }
    try {
        work.await()
    } finally {
        // Always cancel the watchdog, even after success or failure: otherwise it loops forever
        // waiting on paused, and coroutineScope would never return.
        watchdog.cancel()
    }
}

private const val NANOS_PER_MILLI = 1_000_000L
