/*
 * Deletes a document by removing its repository record first and then its imported files, so a
 * failed record deletion leaves the files in place.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class DeleteDocumentUseCase(
    private val repository: DocumentRepository,
    private val fileStore: ImportedFileStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger
) {
    suspend fun delete(documentId: DocumentId) {
        try {
            repository.deleteDocument(documentId)
        } catch (error: DocumentException) {
            logger.error(
                "document_delete_failed",
                error,
                "documentId" to documentId.value,
                "code" to error.error.code
            )
            // Rethrowing after logging propagates the failure and skips file cleanup.
            throw error
        }

        // File cleanup must finish even if the caller is cancelled after the record is gone.
        val filesDeleted = withContext(NonCancellable) {
            // The inner switch runs the file work on the I/O dispatcher, still inside the outer
            // non-cancellable context.
            withContext(ioDispatcher) {
                fileStore.deleteDocumentFiles(documentId)
            }
        }
        // A false result is only logged; the call still returns normally because the record is
        // already gone.
        if (!filesDeleted) {
            logger.warn("document_files_delete_incomplete", "documentId" to documentId.value)
        }
    }
}
