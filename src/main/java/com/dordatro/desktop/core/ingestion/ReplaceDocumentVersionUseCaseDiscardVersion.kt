/*
 * Forwards a request to discard a newly created document version to the use case's own discard
 * method.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

internal suspend fun discardNewVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: DocumentId,
    versionId: DocumentVersionId,
) {
    useCase.discard(documentId, versionId)
}
