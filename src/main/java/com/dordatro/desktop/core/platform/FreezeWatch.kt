package com.dordatro.desktop.core.platform

import java.awt.EventQueue
import java.time.Duration
import kotlin.concurrent.thread

/**
 * A stall detector for the Swing event-dispatch thread. It pings the EDT from a daemon thread every [pingInterval]
 * and, once the EDT has not answered for [threshold], samples the EDT's current stack and hands it to [onFreeze]
 * together with the seconds of silence, so the caller can attribute the freeze to the frame it is stuck in.
 *
 * ## Why a ping, not the EDT's own loop
 *
 * A stall can only be *observed* from outside the thread that is stuck, so the watchdog can never live on the EDT.
 * The ping it posts goes through [postToUi] (by default `EventQueue.invokeLater`), so it waits behind whatever
 * already sits in the queue. When the EDT finally runs it, that is the signal of *recovery*: the per-freeze report
 * flag is cleared, so there is one report per freeze, not one per tick, and if the freeze was reported its length
 * is passed to [onFreezeEnded]. The [uiStack] sample is taken only once the silence has reached [threshold], so a healthy
 * EDT never pays for a stack walk.
 *
 * ## Suspension must not count as a freeze
 *
 * The watchdog's own thread is frozen across sleep, so a wake would read as a multi-second freeze; a GC pause can do
 * the same. So a gap in *our own ticks* of [threshold] or more means the app was away from the CPU rather than the
 * EDT being stuck, and the acknowledgement clock is reset instead of the gap being counted against the EDT.
 *
 * Every collaborator is a seam, so tests drive [check] with a synthetic clock, an EDT that can be held still, and a
 * sampler that can be asked which frame it is stuck in.
 */
class FreezeWatch(
    private val threshold: Duration,
    private val onFreeze: (uiStack: Array<StackTraceElement>, freezeSeconds: Long) -> Unit,
    private val pingInterval: Duration = Duration.ofSeconds(1),
    private val postToUi: (Runnable) -> Unit = EventQueue::invokeLater,
    private val uiStack: () -> Array<StackTraceElement>? = Companion::awtEventThreadStack,
    private val nanoTime: () -> Long = System::nanoTime,
    private val onFreezeEnded: (freezeSeconds: Long) -> Unit = {},
) {
    /** Monotonic nanos of the last EDT acknowledgement (or of "now" at start, so a slow first paint isn't a freeze). */
    @Volatile private var lastAnswer = nanoTime()

    /** Monotonic nanos of our own watchdog thread's previous wake — the clock whose jumps reveal the app's suspension. */
    private var lastCheck = nanoTime()

    /** Whether the freeze-in-progress has already been reported, so it is not reported again on every tick. */
    @Volatile private var reportedThisFreeze = false

    /** Whether the watchdog thread is running. */
    @Volatile private var running = false

    /** Spawns the watchdog thread; does nothing if it is already running. */
    fun start() {
        // The check and set are two separate steps, so only sequential repeat calls are ignored.
        if (running) return
        running = true
        // Reset both clocks so time spent between construction and start is counted neither as a
        // freeze nor as a suspension.
        lastAnswer = nanoTime()
        lastCheck = lastAnswer
        // Daemon, so the watchdog never keeps the JVM alive on its own.
        thread(name = "dordatro-freeze-watch", isDaemon = true) {
            while (running) {
                check()
                try {
                    Thread.sleep(pingInterval.toMillis())
                } catch (interrupted: InterruptedException) {
                    running = false
                }
            }
        }
    }

    // The loop sees this only after its current sleep, so at most one more tick runs.
    fun stop() {
        running = false
    }

    /** One tick: posts a no-op to the EDT, then judges against the last acknowledgement. Exposed for tests. */
    internal fun check() {
        val now = nanoTime()
        // With a 1 s ping and a 5 s threshold, a 30 s machine sleep gives a tickage of about 30 s,
        // so the EDT is not blamed for that time.
        val tickageNanos = now - lastCheck
        lastCheck = now
        // Our own tick was late by at least a whole threshold: we were suspended (sleep/GC), not the EDT stuck. Reset
        // the acknowledgement clock so the gap is not counted against the EDT. Must run before we judge it below.
        if (Duration.ofNanos(tickageNanos) >= threshold) {
            lastAnswer = now
        }
        // Posted before judging, so one ping queues per tick while the EDT is stuck. The first
        // ping to run clears the flag, so later pings see it false and do not call onFreezeEnded again.
        postToUi {
            // Runs on the EDT: when this executes the EDT is answering again, so this nanoTime() marks the
            // freeze's end.
            val answered = nanoTime()
            // Capture the old values before overwriting them, or onFreezeEnded would see a zero-length
            // freeze.
            val frozenSince = lastAnswer
            val wasReported = reportedThisFreeze
            lastAnswer = answered
            reportedThisFreeze = false
            // Duration.seconds truncates: a freeze of 7.8 s ends as 7.
            if (wasReported) onFreezeEnded(Duration.ofNanos(answered - frozenSince).seconds)
        }
        val silence = Duration.ofNanos(now - lastAnswer)
        if (silence >= threshold && !reportedThisFreeze) {
            // Only now is sampling worth doing: a healthy EDT never pays for a stack walk.
            val stack = uiStack() ?: return
            // An idle stack leaves the flag false, so a later tick can still report a real stall.
            if (isIdle(stack)) return // asleep between events, not stuck in one
            reportedThisFreeze = true
            onFreeze(stack, silence.seconds)
        }
    }

    companion object {
        /** The live stack of the thread Swing dispatches on, or null if there is none yet. */
        fun awtEventThreadStack(): Array<StackTraceElement>? =
            Thread.getAllStackTraces().entries
                .firstOrNull { it.key.name.startsWith("AWT-EventQueue") }
                ?.value

        /**
         * The EDT parked in `EventQueue.getNextEvent` is *healthy*: Swing blocks there between events by design.
         * The wait itself shows up as lock and park frames from the `jdk.internal`, `java.util.concurrent` and
         * `sun.misc` packages, so those frames are skipped and the first remaining frame is checked.
         */
        internal fun isIdle(stack: Array<StackTraceElement>): Boolean {
            // A stack starting with Unsafe.park and LockSupport.park, then
            // EventQueue.getNextEvent, yields getNextEvent. An empty stack gives null, which is
            // never idle.
            val waiter = stack.firstOrNull { frame -> WAITING_PREFIXES.none { frame.className.startsWith(it) } }
            return waiter?.className == "java.awt.EventQueue" && waiter.methodName == "getNextEvent"
        }

        private val WAITING_PREFIXES = listOf("jdk.internal.", "java.util.concurrent.", "sun.misc.")
    }
}
