/*
 * Rolls back one document version by passing both ids to the use case's discard, and returns only
 * once that discard has returned.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

internal suspend fun rollbackVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: DocumentId,
    versionId: DocumentVersionId,
) {
    // Nothing is caught; a failing discard fails this call.
    useCase.discard(documentId, versionId)
}
