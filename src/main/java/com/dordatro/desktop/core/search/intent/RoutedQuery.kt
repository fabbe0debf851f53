package com.dordatro.desktop.core.search.intent

/**
 * Holds a routed query's intent, resolved reference, and search inputs.
 */
data class RoutedQuery(
    val intent: QueryIntent,
    val reference: ResolvedReference,
    /** The span to find verbatim, if any. */
    val exactPhrase: String?,
    /** Terms for a keyword-only fallback. */
    val searchTerms: List<String>,
)
