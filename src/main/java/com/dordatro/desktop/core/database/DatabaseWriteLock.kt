package com.dordatro.desktop.core.database

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-writer lock for the database. Every write is funnelled through this mutex so
 * writes are serialised.
 */
class DatabaseWriteLock {
    /**
     * Mutex is not reentrant, so calling withWriteLock again from inside block suspends forever.
     */
    private val mutex = Mutex()

    /** Run [block] while holding the single-writer lock. */
    suspend fun <T> withWriteLock(block: suspend () -> T): T = mutex.withLock { block() }
}
