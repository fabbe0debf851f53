package com.dordatro.desktop.core.search

/**
 * A query reduced to its search [terms], with the FTS5 expressions built from them. Both
 * expressions are null when no term is left.
 */
data class NormalizedQuery(
    val terms: List<String>,
    val ftsExpression: String?,
    val prefixFtsExpression: String?,
)
