/*
 * Records one search's degraded mode, stage counts, context size and three millisecond timings as
 * a single immutable value.
 */
package com.dordatro.desktop.core.search

data class SearchDiagnostics(
    val degraded: DegradedMode,
    val bm25Count: Int,
    val semanticCount: Int,
    val fusedCount: Int,
    val selectedCount: Int,
    val contextCharacters: Int,
    val retrievalMillis: Long,
    val materializationMillis: Long,
    val totalMillis: Long,
)
