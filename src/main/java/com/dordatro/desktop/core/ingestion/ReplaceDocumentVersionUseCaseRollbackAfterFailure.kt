/*
 * Rolls back by discarding the given version through the use case, the same call that
 * discardTextVersion makes.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

internal suspend fun rollbackAfterFailure(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: DocumentId,
    versionId: DocumentVersionId,
) {
    // A failure in discard propagates; no retry or cleanup here.
    useCase.discard(documentId, versionId)
}
