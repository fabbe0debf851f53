/*
 * Returns an empty document-to-note map for every brain id, whatever the id is.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

internal object NoDocumentNotes {
    suspend operator fun invoke(brainId: BrainId): Map<DocumentId, DocumentNote> = emptyMap()
}
