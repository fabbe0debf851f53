/*
 * Bundles ranked retrieval candidates with a degraded-mode value and per-source hit counts.
 */
package com.dordatro.desktop.core.search

data class RetrievalResult(
    val candidates: List<RetrievalCandidate>,
    val degraded: DegradedMode,
    val bm25Count: Int,
    val semanticCount: Int,
)
