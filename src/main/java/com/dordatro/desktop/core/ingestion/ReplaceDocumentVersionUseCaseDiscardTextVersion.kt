/*
 * Delegates to the use case's discard with the same document and version, adding nothing of its
 * own.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

internal suspend fun discardTextVersion(
    useCase: ReplaceDocumentVersionUseCase,
    documentId: DocumentId,
    versionId: DocumentVersionId,
) {
    // Exceptions thrown by discard are not caught here.
    useCase.discard(documentId, versionId)
}
