/*
 * Throttles a suspend prefetch so it launches on the given scope at most once per minimum
 * interval, timed by an injectable nanosecond clock. A compare-and-set on the last start time lets
 * only one concurrent caller claim each window.
 */
package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CatalogPrefetch(
    private val prefetch: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val nanoTime: () -> Long = System::nanoTime,
    private val minIntervalMillis: Long = DEFAULT_MIN_INTERVAL_MILLIS,
) {
    private val lastRequest = AtomicLong(NEVER)

    /** Launches [prefetch] unless one was started within the last [minIntervalMillis]. */
    fun request() {
        val now = nanoTime()
        val last = lastRequest.get()
        // With the 5000 ms default, calls under 5,000,000,000 ns apart skip; NEVER is tested first
        // because subtracting it would overflow.
        val due = last == NEVER || now - last >= minIntervalMillis * NANOS_PER_MILLI
        // A failed compare-and-set means another caller claimed this window.
        if (!due || !lastRequest.compareAndSet(last, now)) return
        scope.launch {
            try {
                prefetch()
            } catch (cancelled: CancellationException) {
                // Rethrown so scope cancellation isn't logged as a prefetch failure.
                throw cancelled
            } catch (failure: Exception) {
                logger.info("ai_catalog_prefetch_failed", "cause" to failure::class.simpleName)
            }
        }
    }

    companion object {
        private const val NANOS_PER_MILLI: Long = 1_000_000L
        private const val NEVER: Long = Long.MIN_VALUE
        const val DEFAULT_MIN_INTERVAL_MILLIS: Long = 5_000L
    }
}
