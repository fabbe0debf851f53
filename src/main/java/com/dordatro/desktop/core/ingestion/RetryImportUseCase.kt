/*
 * Retries one document's import by delegating to ImportDocumentsUseCase and returning its progress
 * flow unchanged.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import kotlinx.coroutines.flow.Flow

class RetryImportUseCase(
    private val importDocuments: ImportDocumentsUseCase,
) {
    fun retry(documentId: DocumentId): Flow<ImportProgress> = importDocuments.retryDocument(documentId)
}
