package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Deletes one brain and then removes its document files.
 *
 * Files are removed only after the brain itself has been deleted. File deletion failures are
 * not rethrown: they are counted and logged, and the files left behind are orphans that
 * [sweepOrphanedFiles] can reclaim on a later pass.
 */
class DeleteBrainUseCase(
    private val brains: BrainRepository,
    private val documents: DocumentRepository,
    private val fileStore: ImportedFileStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val clock: Clock,
) : BrainDeleter {

    override suspend fun delete(brainId: BrainId) {
        // List before the delete: the ids are needed to know which files to remove.
        val documentIds = try {
            documents.observeDocuments(brainId).first().map { it.id }
        } catch (e: DocumentException) {
            // The listing is only a convenience for file cleanup. If it fails, the brain is
            // still deleted and the sweep reclaims whatever was missed.
            logger.warn("brain_files_list_failed", "brainId" to brainId.value, "code" to e.error.code)
            emptyList()
        }

        // If this throws, no files have been touched yet.
        brains.deleteBrain(brainId)

        // The brain row is already gone, so cancelling here would strand files that nothing
        // references; the removals finish even if the caller is cancelled.
        val failedFileRemovals = withContext(NonCancellable) {
            withContext(ioDispatcher) {
                // Every document is attempted even after a failure; only false results are
                // counted.
                documentIds.count { !fileStore.deleteDocumentFiles(it) }
            }
        }
        if (failedFileRemovals > 0) {
            logger.warn(
                "brain_files_delete_incomplete",
                "brainId" to brainId.value,
                "documents" to failedFileRemovals,
            )
        }
    }

    /**
     * Removes the files of stored documents that are at least [minimumAgeMillis] old and no
     * longer have a database row. Returns the number of documents whose files were removed.
     * Filesystem calls run on [ioDispatcher].
     */
    suspend fun sweepOrphanedFiles(minimumAgeMillis: Long = SWEEP_MINIMUM_AGE_MILLIS): Int {
        // With the default of 3,600,000 ms and a clock at 10,000,000, only files modified at or
        // before 6,400,000 are considered.
        val olderThan = clock.millis() - minimumAgeMillis
        val onDisk = withContext(ioDispatcher) { fileStore.storedDocuments() }
        var swept = 0
        for ((documentId, modifiedAt) in onDisk) {
            // A file exactly at the cutoff is still swept.
            if (modifiedAt > olderThan) continue // too recent to sweep
            if (documents.getDocument(documentId) != null) continue // still referenced
            // A false result leaves the files for a later sweep and is not counted.
            if (withContext(ioDispatcher) { fileStore.deleteDocumentFiles(documentId) }) swept++
        }
        if (swept > 0) logger.info("orphaned_document_files_removed", "documents" to swept)
        return swept
    }

    private companion object {
        const val SWEEP_MINIMUM_AGE_MILLIS = 60L * 60L * 1000L
    }
}
