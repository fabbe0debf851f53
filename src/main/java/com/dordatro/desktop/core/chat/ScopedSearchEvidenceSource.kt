package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.DocumentPreference
import com.dordatro.desktop.core.search.evidence.EvidenceItem
import com.dordatro.desktop.core.search.evidence.HybridEvidenceSource

/**
 * A [HybridEvidenceSource] backed by [ScopedKnowledgeSearch]: results map to their
 * context items and NoResults maps to an empty list.
 */
class ScopedSearchEvidenceSource(private val scopedSearch: ScopedKnowledgeSearch) : HybridEvidenceSource {
    /**
     * Passes a null preference so both overloads share one path. Either NoResults reason, empty
     * query or no matching content, becomes an empty list, so callers of this source cannot tell
     * the two apart.
     */
    override suspend fun retrieve(scope: BrainScope, query: String, documentIds: List<DocumentId>?): List<EvidenceItem> =
        retrieve(scope, query, documentIds, preference = null)

    /**
     * The preference is passed to the scoped search unchanged.
     */
    override suspend fun retrieve(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
        preference: DocumentPreference?,
    ): List<EvidenceItem> =
        when (val outcome = scopedSearch.search(scope, query, documentIds = documentIds, preference = preference)) {
            is ScopedSearchOutcome.Results -> outcome.context.items
            is ScopedSearchOutcome.NoResults -> emptyList()
        }
}
