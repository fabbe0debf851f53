package com.dordatro.desktop.core.search.unit

/**
 * The exhaustive path read model: all matching units, grouped by document.
 */
public data class ExhaustiveSearchResult(
    val documents: List<ExhaustiveDocumentMatches>,
    val truncated: Boolean,
)
