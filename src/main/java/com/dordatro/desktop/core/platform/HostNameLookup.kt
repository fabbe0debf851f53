package com.dordatro.desktop.core.platform

import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resolves the local host name on a background thread so the UI thread never blocks on it.
 * Warmed ahead of time, the value is usually already available when it is needed; if it
 * isn't yet, [ifDone] returns null instead of waiting.
 *
 * Why a [FutureTask] and not a hand-rolled cache: [FutureTask.run] runs the lookup at most
 * once, so a failed lookup completes with `null` once instead of being retried on every poll.
 */
class HostNameLookup(resolve: () -> String?) {
    /**
     * A throwing resolver completes the task with null, so get never throws for a resolver
     * failure.
     */
    private val task = FutureTask { runCatching(resolve).getOrNull() }
    private val started = AtomicBoolean(false)

    /** Kick off the lookup on a daemon thread. Idempotent — only the first call spawns it. */
    fun warm() {
        // The compare-and-set lets concurrent callers spawn only one thread.
        if (started.compareAndSet(false, true)) {
            Thread(task, "dordatro-host-name").apply { isDaemon = true }.start()
        }
    }

    /** Block until the host name is known; call off the UI thread. */
    fun await(): String? {
        warm()
        // Interruption or cancellation also ends as null.
        return runCatching { task.get() }.getOrNull()
    }

    /** The host name only if it is already resolved; null while still resolving. Never blocks. */
    fun ifDone(): String? {
        warm()
        // Once isDone is true, get returns without blocking.
        return if (task.isDone) await() else null
    }
}
