package com.dordatro.desktop.core.search.retrieve

/** Semantic (vector) retriever that searches by a query embedding. */
interface SemanticIndex {
    /**
     * Document ids here are plain strings, unlike the DocumentId filter in LexicalRetriever.
     */
    suspend fun search(
        query: FloatArray,
        limit: Int,
        documentIds: Set<String>? = null,
    ): List<SemanticHit>
}
