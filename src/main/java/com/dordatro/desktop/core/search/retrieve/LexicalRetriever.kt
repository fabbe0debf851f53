package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentId

/** Lexical (full-text) retriever. */
interface LexicalRetriever {
    /**
     * Expects a full-text expression rather than plain text; documentIds is optional and defaults
     * to null.
     */
    suspend fun search(
        brainId: String,
        ftsExpression: String,
        limit: Int,
        documentIds: Collection<DocumentId>? = null,
    ): List<LexicalHit>

    /** Looks up a title hit for the expression; returns null unless overridden. */
    suspend fun searchTitle(brainId: String, ftsExpression: String): LexicalHit? = null
}
