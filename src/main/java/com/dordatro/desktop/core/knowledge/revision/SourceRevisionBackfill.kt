package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.data.knowledge.SourceRevisionWriter
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Stamps `source_revision_id` on `ready` document versions that don't have
 * one yet, recomputing it from the extraction that already exists.
 */
class SourceRevisionBackfill(
    internal val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val batchSize: Int = DEFAULT_BATCH_SIZE,
) {
    private val writer = SourceRevisionWriter(database)

    /**
     * Processes all remaining unstamped ready versions in bounded batches,
     * each under its own `writeLock` hold and transaction, releasing and
     * re-acquiring the lock between batches. An empty batch means the
     * backlog is fully drained. Returns the total number of stamped versions.
     */
    suspend fun run(): Int {
        var stamped = 0
        while (true) {
            val batchStamped = stampBatch()
            stamped += batchStamped
            // This stops on the first batch that stamps nothing, even a non-empty one whose rows
            // were all already stamped or recomputed to null, so such rows end the run instead of
            // looping.
            if (batchStamped == 0) break
        }
        if (stamped > 0) {
            logger.info("source_revision_backfilled", "count" to stamped)
        }
        return stamped
    }

    private suspend fun stampBatch(): Int {
        // The read runs outside the write lock, so the lock is held only for writes and rows can
        // change before they are stamped.
        val batch = withContext(ioDispatcher) {
            database.documentQueries
                .selectReadyVersionsWithoutSourceRevision(batchSize.toLong())
                .executeAsList()
        }
        // Returning here avoids taking the write lock when there is no work.
        if (batch.isEmpty()) return 0
        return writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // Recheck inside the lock: a version may have been stamped
                // between the read above and this write.
                database.transactionWithResult {
                    batch.count { id -> stampIfStillMissing(DocumentVersionId(id)) }
                }
            }
        }
    }

    private fun stampIfStillMissing(versionId: DocumentVersionId): Boolean {
        val current = database.documentQueries
            .selectSourceRevisionForVersion(versionId.value)
            .executeAsOneOrNull()?.source_revision_id
        if (current != null) return false // something else stamped it first
        // This must run inside the transaction that stampBatch opens, and a null result counts as
        // not stamped.
        return writer.recomputeInCurrentTransaction(versionId) != null
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 200
    }
}
