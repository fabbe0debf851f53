package com.dordatro.desktop.core.ingestion

private suspend fun discardVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: String,
    versionId: String,
) {
    // Nothing is caught; a failing discard fails this call.
    useCase.discard(documentId, versionId)
}
