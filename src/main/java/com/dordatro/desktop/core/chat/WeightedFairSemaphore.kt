package com.dordatro.desktop.core.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A weighted FIFO semaphore: `totalWeight` units, each `acquire(weight)` takes `weight` of them
 * and each `release(weight)` returns them. A heavy acquire waits until its units are free, and
 * FIFO fairness keeps later cheap acquires queued behind it, so it cannot be jumped.
 *
 * Cancellation must carry balance: if a suspended waiter is cancelled in the same tick its units
 * are granted, no `release` would ever run for that grant. `acquire` detects that race
 * (`waiter.granted.isCompleted` after a failed dequeue) and returns the orphaned units to the pool
 * before re-granting. Callers must not release units from a cancelled path.
 */
internal class WeightedFairSemaphore(private val totalWeight: Int) {
    init {
        require(totalWeight > 0) { "totalWeight must be positive" }
    }

    private class Waiter(val weight: Int, val granted: CompletableDeferred<Unit>)

    private val lock = Mutex()
    private var free = totalWeight
    private val waiters = ArrayDeque<Waiter>()

    val available: Int get() = free

    suspend fun acquire(weight: Int) {
        // A weight above totalWeight could never fit in the pool, so it is rejected rather than
        // waiting forever.
        require(weight in 1..totalWeight) { "weight $weight exceeds the semaphore's $totalWeight" }
        val waiter = lock.withLock {
            // The fast path needs an empty queue. With free 3 and a head waiting for 5, an acquire
            // of 1 must queue, or it would jump the heavier waiter.
            if (waiters.isEmpty() && free >= weight) {
                free -= weight
                // This returns from acquire itself, out of the inline withLock, and the lock is
                // released first.
                return
            }
            Waiter(weight, CompletableDeferred()).also { waiters.addLast(it) }
        }
        try {
            waiter.granted.await()
        } catch (e: CancellationException) {
            withContext(NonCancellable) { lock.withLock {
                if (!waiters.remove(waiter) && waiter.granted.isCompleted) {
                    // Granted and cancelled in the same window: the units were handed to this
                    // waiter but the caller sees the cancellation and will never release them.
                    free += waiter.weight
                }
                // Either we were still queued (removed above) or we held the units to hand back;
                // in both cases the queue head may now be runnable. Without this the queue can
                // stall with units free.
                grantHead()
            } }
            throw e
        }
    }

    suspend fun release(weight: Int) = lock.withLock {
        free += weight
        check(free <= totalWeight) { "released more than acquired" }
        grantHead()
    }

    private fun grantHead() {
        // Stops at the first waiter that does not fit instead of serving smaller ones behind it,
        // which keeps the order FIFO.
        while (waiters.isNotEmpty() && waiters.first().weight <= free) {
            val next = waiters.removeFirst()
            free -= next.weight
            next.granted.complete(Unit)
        }
    }
}
