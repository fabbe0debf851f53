package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.DocumentPreference

/**
 * Document retrieval scoped to a BrainScope.
 */
interface ScopedKnowledgeSearch {
    /**
     * @param documentIds optional document ids for the search; `null` when none are given.
     */
    suspend fun search(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>? = null,
    ): ScopedSearchOutcome

    /**
     * Preference-aware entry point. The default delegates to the three-argument
     * [search] and ignores [preference]; implementations that honour a preference
     * override it.
     */
    suspend fun search(
        scope: BrainScope,
        query: String,
        documentIds: List<DocumentId>?,
        preference: DocumentPreference?,
    ): ScopedSearchOutcome = search(scope, query, documentIds)
}
