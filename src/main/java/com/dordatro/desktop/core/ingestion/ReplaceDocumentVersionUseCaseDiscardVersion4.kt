package com.dordatro.desktop.core.ingestion

private suspend fun discardVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: String,
    versionId: String,
) {
    // A failure in discard propagates; no retry or cleanup here.
    useCase.discard(documentId, versionId)
}
