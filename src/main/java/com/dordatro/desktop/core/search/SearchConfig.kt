/*
 * Holds the numeric limits and on/off toggles that steer a search, and checks every limit as soon
 * as an instance is built. The checks run in init, so any constructor call or copy() with an
 * invalid value throws IllegalArgumentException before the config can be used. Default supplies
 * one fixed set of limits, takes its embedding model id from a descriptor constant, and leaves all
 * four Boolean toggles at true.
 */
package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.embedding.EmbeddingModelDescriptor

data class SearchConfig(
    val maxQueryTerms: Int,
    val maxBm25Candidates: Int,
    val maxSemanticCandidates: Int,
    val rrfK: Int,
    val maxFusedCandidates: Int,
    val maxPrimaryHits: Int,
    val neighborDistance: Int,
    val maxContextItems: Int,
    val maxContextCharacters: Int,
    val maxSnippetCharacters: Int,
    val embeddingModelId: String,
    val dropCommonWords: Boolean = true,
    val documentsFirst: Boolean = true,
    val titleVote: Boolean = true,
    val prefixTerms: Boolean = true,
) {
    init {
        require(maxQueryTerms > 0) { "maxQueryTerms must be positive" }
        require(maxBm25Candidates > 0) { "maxBm25Candidates must be positive" }
        require(maxSemanticCandidates > 0) { "maxSemanticCandidates must be positive" }
        // Zero passes here, unlike most count limits, and Default uses exactly zero.
        require(rrfK >= 0) { "rrfK must be non-negative" }
        require(maxFusedCandidates > 0) { "maxFusedCandidates must be positive" }
        require(maxPrimaryHits > 0) { "maxPrimaryHits must be positive" }
        require(neighborDistance >= 0) { "neighborDistance must be non-negative" }
        require(maxContextItems > 0) { "maxContextItems must be positive" }
        require(maxContextCharacters > 0) { "maxContextCharacters must be positive" }
        require(maxSnippetCharacters > 0) { "maxSnippetCharacters must be positive" }
        // Rejects ids that are empty or contain only whitespace.
        require(embeddingModelId.isNotBlank()) { "embeddingModelId must not be blank" }
    }

    companion object {
        val Default: SearchConfig = SearchConfig(
            maxQueryTerms = 16,
            maxBm25Candidates = 50,
            maxSemanticCandidates = 50,
            rrfK = 0,
            maxFusedCandidates = 50,
            maxPrimaryHits = 6,
            neighborDistance = 1,
            maxContextItems = 8,
            maxContextCharacters = 20_000,
            maxSnippetCharacters = 420,
            embeddingModelId = EmbeddingModelDescriptor.POTION_MULTILINGUAL_128M.id,
        )
    }
}
