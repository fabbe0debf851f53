package com.dordatro.desktop.core.search.intent

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * One document a comparison could read, identified by its document, brain and version ids.
 */
data class ScopedDocument(
    val documentId: DocumentId,
    val brainId: BrainId,
    val versionId: DocumentVersionId,
    val displayName: String,
)
