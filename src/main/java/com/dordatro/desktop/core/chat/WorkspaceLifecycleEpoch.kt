package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.database.DatabaseWriteLock
import java.util.concurrent.atomic.AtomicLong

/**
 * Per-workspace lifecycle epoch: a counter that is advanced under the database write lock, so
 * holders of an earlier snapshot can detect that the workspace lifecycle has moved on.
 *
 * [advance] takes the write lock itself; [advanceInCurrentWrite] is for call sites already
 * inside `db.withWriteLock`.
 */
class WorkspaceLifecycleEpoch(private val writeLock: DatabaseWriteLock) {
    /**
     * Atomic so current can be read without the write lock. The first advance returns 1.
     */
    private val counter = AtomicLong(0)

    /**
     * A snapshot differs from a later read only if an advance ran in between.
     */
    val current: Long get() = counter.get()

    /** Advances the epoch. Write-locks internally — call outside a `db.withWriteLock` block. */
    suspend fun advance(): Long = writeLock.withWriteLock { counter.incrementAndGet() }

    /** [advance] for a call site already inside `db.withWriteLock`. */
    fun advanceInCurrentWrite(): Long = counter.incrementAndGet()
}
