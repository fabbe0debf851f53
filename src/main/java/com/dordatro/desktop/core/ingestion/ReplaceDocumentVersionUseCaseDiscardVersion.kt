package com.dordatro.desktop.core.ingestion

private suspend fun discardVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: String,
    versionId: String,
) {
    // Any exception from discard reaches the caller unchanged.
    useCase.discard(documentId, versionId)
}
