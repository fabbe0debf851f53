/*
 * Inline wrapper around a fused rank, keeping relevance typed apart from a plain Int.
 */
package com.dordatro.desktop.core.search

@JvmInline
value class SearchRelevance(
    val fusedRank: Int,
)
