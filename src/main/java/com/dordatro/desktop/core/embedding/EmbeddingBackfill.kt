/*
 * Brings stored embeddings in line with one embedding model. run first calls deleteOtherModels,
 * which purges vectors and records of every other model, and only then pages through document
 * versions that lack embeddings for this model, passing each to the index. A model that is missing
 * or corrupt ends the run early with ModelUnavailable. Any other indexing error is counted and the
 * run goes on.
 */
package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class EmbeddingBackfill(
    private val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val index: EmbeddingIndex,
    private val descriptor: EmbeddingModelDescriptor,
    private val pageSize: Int = DEFAULT_PAGE_SIZE,
    private val deleteBatchSize: Int = DEFAULT_DELETE_BATCH_SIZE,
) {
    private val embeddings get() = database.embeddingQueries

    /**
     * Returns Completed only after a page comes back empty. The cancellation check between rows
     * lets a long backfill stop within one rebuild.
     */
    suspend fun run(): Outcome {
        var deleted = deleteOtherModels()
        var rebuilt = 0
        var failed = 0
        var after = ""
        while (true) {
            val page = withContext(ioDispatcher) {
                embeddings.selectReadyVersionsMissingEmbeddings(after, descriptor.id, pageSize.toLong())
                    .executeAsList()
            }
            if (page.isEmpty()) break
            for (row in page) {
                currentCoroutineContext().ensureActive()
                // checkNotNull throws IllegalStateException if a row has no latest version id,
                // which aborts the whole run.
                when (rebuild(DocumentVersionId(checkNotNull(row.latest_version_id)))) {
                    Result.REBUILT -> rebuilt += 1
                    Result.FAILED -> failed += 1
                    Result.MODEL_UNAVAILABLE -> {
                        logger.info(
                            "embedding_backfill_waiting_for_model",
                            "rebuilt" to rebuilt,
                        )
                        // Rows left on this page and on later pages are skipped. The deletions
                        // already done are still reported.
                        return Outcome.ModelUnavailable(rebuilt, deleted)
                    }
                }
            }
            // Advances the cursor, so the next query starts after this page's last document_id.
            after = page.last().document_id
        }
        // A run that rebuilt, failed and deleted nothing returns without logging.
        if (rebuilt > 0 || failed > 0 || deleted > 0) {
            logger.info(
                "embedding_backfill_done",
                "rebuilt" to rebuilt,
                "failed" to failed,
                "deletedVectors" to deleted,
            )
        }
        return Outcome.Completed(rebuilt, deleted, failed)
    }

    private suspend fun rebuild(versionId: DocumentVersionId): Result {
        return try {
            index.indexDocumentVersion(versionId)
            Result.REBUILT
        } catch (error: DocumentException) {
            // Both a missing and a corrupt model stop the whole backfill, because every later
            // version would fail the same way.
            if (error.error == DocumentError.EmbeddingModelUnavailable ||
                error.error == DocumentError.EmbeddingModelCorrupt
            ) {
                Result.MODEL_UNAVAILABLE
            } else {
                logger.warn("embedding_backfill_version_failed", "versionId" to versionId.value, "code" to error.error.code)
                Result.FAILED
            }
        }
    }

    // Removes vectors of other embedding models in batches, then drops their model and semantic generation records.
    private suspend fun deleteOtherModels(): Long {
        var deleted = 0L
        while (true) {
            // The count is read outside the write lock, and the lock is held for one batch at a
            // time, so other writers can get in between batches.
            currentCoroutineContext().ensureActive()
            val remaining = withContext(ioDispatcher) {
                embeddings.countOtherModelEmbeddings(descriptor.id).executeAsOne()
            }
            if (remaining == 0L) break
            writeLock.withWriteLock {
                withContext(ioDispatcher) {
                    embeddings.deleteOtherModelEmbeddingsBatch(descriptor.id, deleteBatchSize.toLong())
                }
            }
            // Counts an estimate rather than a returned row count: with 12000 remaining and a
            // batch of 5000, it adds 5000, 5000, then 2000.
            deleted += minOf(remaining, deleteBatchSize.toLong())
        }
        val capability = MaterializationCapability.semantic(descriptor.id, descriptor.revision)
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // The model rows and the semantic generations are removed in one transaction, so
                // either both deletions commit or neither does.
                database.transaction {
                    embeddings.deleteOtherEmbeddingModels(descriptor.id)
                    database.materializationGenerationQueries.deleteOtherSemanticGenerations(capability.key)
                }
            }
        }
        return deleted
    }

    private enum class Result { REBUILT, FAILED, MODEL_UNAVAILABLE }

    /**
     * Both outcomes report rebuilt and deleted totals, but only Completed carries the number of
     * failed versions.
     */
    sealed interface Outcome {
        val rebuiltVersions: Int
        val deletedVectors: Long
        data class Completed(override val rebuiltVersions: Int, override val deletedVectors: Long, val failedVersions: Int) : Outcome
        data class ModelUnavailable(override val rebuiltVersions: Int, override val deletedVectors: Long) : Outcome
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 50
        const val DEFAULT_DELETE_BATCH_SIZE = 5_000
    }
}
