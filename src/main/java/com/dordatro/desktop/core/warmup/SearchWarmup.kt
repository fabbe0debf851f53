package com.dordatro.desktop.core.warmup

import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Warms the search engine in the background when [needed] holds.
 *
 * [request] launches at most one warmup at a time; a failed or cancelled warmup releases the
 * latch so a later [request] can try again. The caller is never blocked.
 */
class SearchWarmup(
    private val needed: () -> Boolean,
    private val warm: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val nanoTime: () -> Long = { java.lang.System.nanoTime() },
) {
    private val started = AtomicBoolean(false)

    fun request() {
        // needed() is checked before the latch so a false check never claims it; the latch stays
        // set after a successful warmup, so later requests do nothing.
        if (!needed() || !started.compareAndSet(false, true)) return
        scope.launch {
            val began = nanoTime()
            try {
                warm()
                // Integer division truncates, so 2_500_000 ns logs as 2 ms.
                logger.info("search_warmed", "durationMs" to (nanoTime() - began) / NANOS_PER_MILLI)
            } catch (e: CancellationException) {
                // Release the latch so a later request() can re-warm, then let the
                // cancellation propagate.
                started.set(false)
                throw e
            } catch (e: Exception) {
                // The error is logged rather than rethrown, so a failed warmup never cancels the
                // scope.
                started.set(false)
                logger.warn("search_warmup_failed", "cause" to e::class.simpleName)
            }
        }
    }

    private companion object {
        const val NANOS_PER_MILLI: Long = 1_000_000
    }
}
