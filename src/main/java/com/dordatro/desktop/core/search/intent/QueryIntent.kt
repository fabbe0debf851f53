package com.dordatro.desktop.core.search.intent

/**
 * The behavior selected by the router.
 */
enum class QueryIntent {
    /**
     * Declaration order is not routing priority; IntentRouter.route decides that.
     */
    DIRECT_SOURCE_READ,
    EXACT_DOCUMENT_SEARCH,
    EXHAUSTIVE_DOCUMENT_SEARCH,
    SEMANTIC_DOCUMENT_QUERY,
    BRAIN_SEMANTIC_QUERY,
    GLOBAL_SUMMARY,
}
