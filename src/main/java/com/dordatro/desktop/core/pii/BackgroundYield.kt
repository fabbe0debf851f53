package com.dordatro.desktop.core.pii

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * Lets background work yield to live (interactive) traffic.
 *
 * Every background call first [awaitTurn]s here: while a live request is in
 * flight, or one finished within [quietMillis], the background call waits,
 * polling every [pollMillis] ms.
 *
 * Livelock guard: a continuous live poller would otherwise starve background
 * work forever. Once the yielded wait *accumulated* across calls reaches
 * [maxPauseMillis], a slice of [sliceMillis] is granted during which calls run
 * regardless of live traffic, and the accumulator starts again from zero.
 * The accumulator is also cleared when a call finds no live traffic and the
 * last wait ended at least [sliceMillis] ago.
 *
 * [whileWaiting] runs every [POLLS_PER_HOOK] polls while waiting; whatever it
 * throws propagates to the caller.
 */
class BackgroundYield(
    private val quietMillis: Long = QUIET_MILLIS,
    private val maxPauseMillis: Long = MAX_PAUSE_MILLIS,
    private val sliceMillis: Long = SLICE_MILLIS,
    private val pollMillis: Long = POLL_MILLIS,
    private val nanoTime: () -> Long = System::nanoTime,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    private val liveInFlight = AtomicInteger(0)
    // Starts one quiet window in the past, so liveActive is false until the first live request.
    private val lastLiveEnd = AtomicLong(nanoTime() - quietMillis * NANOS_PER_MILLI)
    // A slice ending now means none is granted at construction.
    private val sliceEnd = AtomicLong(nanoTime())
    // Yielded wait accumulated across calls, counted against [maxPauseMillis].
    // Cleared when a forced slice is granted, or when a call finds no live
    // traffic at least [sliceMillis] after the last wait ended.
    private val owedNanos = AtomicLong(0)
    private val lastWaitEnd = AtomicLong(nanoTime())

    fun liveStarted() {
        liveInFlight.incrementAndGet()
    }

    fun liveEnded() {
        // Stamped before the decrement: a reader that sees the count reach zero also sees the new
        // end time, so the quiet window follows without a gap.
        lastLiveEnd.set(nanoTime())
        liveInFlight.decrementAndGet()
    }

    /** A request is in flight NOW, or one finished within [quietMillis]. */
    val liveActive: Boolean
        get() = liveInFlight.get() > 0 ||
            nanoTime() - lastLiveEnd.get() < quietMillis * NANOS_PER_MILLI

    /**
     * Suspends while live traffic is active, polling every [pollMillis] ms,
     * then returns the time waited in ms (0 = no pause).
     *
     * Inside a granted slice the call returns immediately. The wait also ends
     * once the accumulated yielded wait reaches [maxPauseMillis], which grants
     * a new slice of [sliceMillis].
     */
    suspend fun awaitTurn(whileWaiting: suspend () -> Unit = {}): Long {
        val started = nanoTime()
        // Compared by difference, as System.nanoTime values are only meaningful relative to each
        // other.
        val sliceStillFree = started - sliceEnd.get() < 0
        if (sliceStillFree || !liveActive) {
            // Outside a slice and long enough after the last wait: start
            // accumulating from zero again.
            if (!sliceStillFree && started - lastWaitEnd.get() >= sliceMillis * NANOS_PER_MILLI) {
                owedNanos.set(0)
            }
            return 0
        }

        var polls = 0
        var waited = 0L
        var owed = owedNanos.get()
        while (liveActive &&
            owed + waited < maxPauseMillis * NANOS_PER_MILLI
        ) {
            pause(pollMillis)
            polls++
            if (polls % POLLS_PER_HOOK == 0) {
                whileWaiting()
            }
            // Measured from the call's start, so hook time counts toward the cap too.
            waited = nanoTime() - started
        }
        owed += waited
        // With the defaults, if 28,000 ms are already owed, the loop stops after about 2,000 ms
        // more. Calls then run freely for 5,000 ms.
        val forced = owed >= maxPauseMillis * NANOS_PER_MILLI
        if (forced) {
            // Cap reached: clear the accumulator and grant a slice of free running.
            owed = 0
            sliceEnd.set(nanoTime() + sliceMillis * NANOS_PER_MILLI)
        }
        owedNanos.set(owed)
        lastWaitEnd.set(nanoTime())
        // Truncates to whole milliseconds. It is 0 only when the loop exits without a poll.
        return waited / NANOS_PER_MILLI
    }

    companion object {
        const val QUIET_MILLIS = 1_000L
        const val MAX_PAUSE_MILLIS = 30_000L
        const val SLICE_MILLIS = 5_000L
        const val POLL_MILLIS = 50L

        // Runs the whileWaiting hook every POLLS_PER_HOOK polls.
        private const val POLLS_PER_HOOK = 10
        private const val NANOS_PER_MILLI = 1_000_000L
    }
}
