package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.DocumentPreference

/**
 * Retrieves evidence for a query within a brain scope.
 */
interface HybridEvidenceSource {
    /** Retrieves without a document preference. */
    suspend fun retrieve(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
    ): List<EvidenceItem>

    /** By default the preference is ignored. */
    suspend fun retrieve(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
        preference: DocumentPreference?,
    ): List<EvidenceItem> = retrieve(scope = scope, query = query, documentIds = documentIds)
}
