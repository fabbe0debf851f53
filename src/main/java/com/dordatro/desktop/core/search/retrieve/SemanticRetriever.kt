package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * The semantic search channel: ranks a brain's stored chunks against a query. It is the
 * sibling of [LexicalRetriever]'s BM25 channel.
 */
interface SemanticRetriever {

    /**
     * Return at most [limit] semantic hits for [query] within [brainId].
     *
     * A non-null [documentIds] narrows the search to those documents; a null value (the
     * default) keeps the whole-brain behavior.
     */
    suspend fun search(
        brainId: String,
        query: String,
        limit: Int,
        documentIds: Collection<DocumentId>? = null,
    ): List<SemanticHit>
}
