package com.dordatro.desktop.core.ingestion

private suspend fun discardVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: String,
    versionId: String,
) {
    // Exceptions thrown by discard are not caught here.
    useCase.discard(documentId, versionId)
}
