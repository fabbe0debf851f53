/*
 * Names one source by brain, document and version ids plus a revision string, all of which feed
 * SourceManifest.hash.
 */
package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

data class SourceManifestEntry(
    val brainId: BrainId,
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val sourceRevisionId: String,
)
