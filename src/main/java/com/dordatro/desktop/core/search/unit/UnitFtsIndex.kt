/*
 * Declares suspending hooks that keep the unit full-text index current: index one document
 * version, drop a whole document or one version, or rebuild a brain.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** Maintenance hooks for the unit full-text index. */
interface UnitFtsIndex {
    suspend fun indexDocumentVersion(versionId: DocumentVersionId)
    suspend fun removeDocument(documentId: DocumentId)
    suspend fun removeVersion(versionId: DocumentVersionId)
    suspend fun rebuildBrain(brainId: BrainId)
}
