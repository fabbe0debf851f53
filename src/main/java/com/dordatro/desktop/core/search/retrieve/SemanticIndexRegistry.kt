package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds *materialised* exact semantic indexes, bounded to a small number of
 * resident brains. When building a brain's index would exceed the bound, the
 * least-recently-used resident brain is evicted — the brain itself still works,
 * it just rebuilds next time it is selected.
 *
 * A brain's index carries its own stamp, re-read from the database at lookup
 * time; a resident index whose stamp no longer matches is rebuilt.
 */
class SemanticIndexRegistry(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val modelId: String,
    private val dimensions: Int,
    private val maxResidentBrains: Int = DEFAULT_MAX_RESIDENT_BRAINS,
) {
    private val mutex = Mutex()
    // Insertion-ordered; a hit re-inserts the brain, so the eldest key is the LRU.
    private val resident = LinkedHashMap<String, Entry>()

    suspend fun residentBrains(): List<BrainId> =
        mutex.withLock { resident.keys.map { BrainId(it) } }

    suspend fun indexFor(brainId: BrainId): ExactSemanticIndex {
        // The stamp is read before loading. If the data changes during the load, the entry keeps
        // the older stamp, so the next lookup rebuilds it.
        val stamp = readMark(brainId)
        val cached = mutex.withLock {
            // Removing and re-inserting moves a hit to the newest end. On a stamp mismatch the
            // stale entry stays removed.
            val existing = resident.remove(brainId.value)
            if (existing != null && existing.stamp == stamp) {
                resident[brainId.value] = existing
                existing.index
            } else {
                null
            }
        }
        // The lock is not held while loading, so concurrent callers may each build the same brain.
        // The last one to store its index wins.
        if (cached != null) return cached

        val expectedCount = readCount(brainId)
        val index = ExactSemanticIndex.load(
            database,
            ioDispatcher,
            SemanticIndexSpec(brainId, modelId, dimensions, expectedCount),
        )
        mutex.withLock {
            // A put on a key that is already present keeps its old position, so remove first to
            // make this the newest entry.
            resident.remove(brainId.value)
            resident[brainId.value] = Entry(stamp, index)
            // With a bound below one, the new index is evicted at once but still returned.
            while (resident.size > maxResidentBrains) {
                resident.remove(resident.keys.first())
            }
        }
        return index
    }

    private suspend fun readMark(brainId: BrainId): Stamp =
        guarded { Stamp(database.embeddingQueries.semanticIndexMark(brainId.value).executeAsOneOrNull() ?: 0L) }

    private suspend fun readCount(brainId: BrainId): Int =
        guarded {
            database.documentChunkQueries
                .countChunksForBrain(brainId.value)
                .executeAsOne()
                .toInt()
        }

    private suspend fun <T> guarded(block: () -> T): T =
        try {
            withContext(ioDispatcher) { block() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw SearchException(SearchError.SemanticIndexUnavailable, e)
        }

    private data class Stamp(val generation: Long)

    private class Entry(
        val stamp: Stamp,
        val index: ExactSemanticIndex,
    )

    private companion object {
        const val DEFAULT_MAX_RESIDENT_BRAINS = 2
    }
}
