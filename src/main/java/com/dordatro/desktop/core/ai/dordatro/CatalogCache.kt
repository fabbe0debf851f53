package com.dordatro.desktop.core.ai.dordatro

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Remembers the last catalogue read for a key for a short while.
 *
 * A catalogue read for one key is never reused for another key.
 *
 * The cache keeps two thresholds: [get] reuses a value younger than [maxAgeMillis], and [prefetch]
 * only reads again once the value is at least [refreshAfterMillis] old.
 *
 * Only successful reads are remembered. If `fetch` throws, the error passes out of [get], [refresh]
 * or [prefetch] and the stored entry is left unchanged.
 */
class CatalogCache(
    private val nanoTime: () -> Long = System::nanoTime,
    private val maxAgeMillis: Long = DEFAULT_MAX_AGE_MILLIS,
    private val refreshAfterMillis: Long = DEFAULT_REFRESH_AFTER_MILLIS,
) {
    class Read(val catalog: AiCatalog, val reused: Boolean)

    private val mutex = Mutex()
    /**
     * Only one entry is kept, so a read for another key replaces it.
     */
    private var entry: Entry? = null

    /**
     * The lock is held while fetch runs, so concurrent callers wait and then reuse that result.
     */
    suspend fun get(key: String, fetch: suspend () -> AiCatalog): Read = mutex.withLock {
        fresh(key, maxAgeMillis)?.let { return Read(it.catalog, reused = true) }

        Read(read(key, fetch), reused = false)
    }

    suspend fun refresh(key: String, fetch: suspend () -> AiCatalog): Read = mutex.withLock {
        Read(read(key, fetch), reused = false)
    }

    /** Forget everything, so the next [get] calls its fetch even within [maxAgeMillis]. */
    suspend fun clear() {
        mutex.withLock {
            entry = null
        }
    }

    suspend fun prefetch(key: String, fetch: suspend () -> AiCatalog) {
        mutex.withLock {
            if (fresh(key, refreshAfterMillis) != null) {
                return
            }

            read(key, fetch)
        }
    }

    /** Returns the stored entry if it belongs to [key] and is younger than [withinMillis]. */
    private fun fresh(key: String, withinMillis: Long): Entry? {
        val current = entry ?: return null
        if (current.key != key) {
            return null
        }

        // Ages come from subtracting two nanoTime readings, never from comparing raw values. For
        // example, 60_000 ms is 60_000_000_000 ns.
        val ageNanos = nanoTime() - current.readAt
        // A value exactly withinMillis old already counts as stale.
        if (ageNanos >= withinMillis * NANOS_PER_MILLI) {
            return null
        }

        return current
    }

    private suspend fun read(key: String, fetch: suspend () -> AiCatalog): AiCatalog {
        val catalog = fetch()
        // The timestamp is taken after fetch returns, so age counts from when the read finished.
        // If fetch throws, this line is never reached and the old entry stays.
        entry = Entry(key, catalog, nanoTime())
        return catalog
    }

    private class Entry(val key: String, val catalog: AiCatalog, val readAt: Long)

    companion object {
        private const val NANOS_PER_MILLI = 1_000_000L
        const val DEFAULT_MAX_AGE_MILLIS = 60_000L
        const val DEFAULT_REFRESH_AFTER_MILLIS = 30_000L
    }
}
