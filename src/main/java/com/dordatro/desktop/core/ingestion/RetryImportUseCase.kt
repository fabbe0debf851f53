package com.dordatro.desktop.core.ingestion

import kotlinx.coroutines.flow.Flow

class RetryImportUseCase(
    private val importDocuments: ImportDocumentsUseCase,
) {
    /**
     * Delegates retrying to importDocuments, so progress comes from that use case.
     */
    fun retry(documentId: String): Flow<ImportProgress> = importDocuments.retryDocument(documentId)
}
