package com.dordatro.desktop.core.search.intent

import com.dordatro.desktop.core.domain.chat.BrainScope

/**
 * Resolves a target scope to its comparison-ready documents.
 */
interface ScopeDocumentCatalog {
    /** Every comparison-ready document in [scope]. */
    suspend fun readyDocuments(scope: BrainScope): List<ScopedDocument>
}
