package com.dordatro.desktop.core.pii

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opportunistically warms detectors' models off the hot path, so a redaction that
 * is about to run does not also have to load weights.
 *
 * This reduces the chance that a user waits on a cold model; it does not eliminate it
 * and nothing may assume it will be warm.
 *
 * Deciding when to [request] preloading is the caller's judgement. This class
 * guarantees only that requests are rate-limited.
 *
 * Injectable scope, dispatcher, [nanoTime] and [minIntervalMillis] keep the timing
 * deterministic under test; the default clock is the monotonic [System.nanoTime].
 */
@StabilityInferred(parameters = 0)
class DetectorPreload(
    private val needed: suspend () -> Boolean,
    private val warm: () -> Unit,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val nanoTime: () -> Long = System::nanoTime,
    private val minIntervalMillis: Long = DEFAULT_MIN_INTERVAL_MILLIS,
    private val idleReleaseMillis: Long = Long.MAX_VALUE,
) {

    // Monotonic timestamp of the last accepted request. MIN_VALUE means "never",
    // which must allow an immediate first attempt rather than waiting out an interval.
    private val lastRequest = AtomicLong(NEVER)

    /**
     * Launches a warm-up if [needed] reports one is required. Cheap enough to call
     * often: a request that arrives before the interval has elapsed is discarded
     * before anything is launched. A rejected request does not move the timestamp.
     */
    fun request() {
        // A model released sooner than the rate limit allows is never preloaded.
        if (idleReleaseMillis < minIntervalMillis) return

        val now = nanoTime()
        val previous = lastRequest.get()
        // The comparison is done in nanoseconds; the default 20_000 ms is 20_000_000_000 ns. NEVER
        // is tested first because now - Long.MIN_VALUE would overflow.
        if (previous != NEVER && now - previous < minIntervalMillis * NANOS_PER_MILLI) return
        // Of concurrent callers that read the same previous value, only one wins and launches; the
        // others return without retrying.
        if (!lastRequest.compareAndSet(previous, now)) return

        // The timestamp has already moved, so a request for which needed() returns false still
        // uses up the interval.
        scope.launch(dispatcher) {
            try {
                if (needed()) warm()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not logged as a failed warm-up.
                throw e
            } catch (e: Exception) {
                // Best-effort: a failed warm-up is only logged.
                // The cause is a class name, never a message, which may echo input.
                logger.warn("pii_model_preload_failed", "cause" to (e::class.simpleName))
            }
        }
    }

    companion object {
        const val DEFAULT_MIN_INTERVAL_MILLIS = 20_000L

        private const val NEVER = Long.MIN_VALUE
        private const val NANOS_PER_MILLI = 1_000_000L
    }
}
