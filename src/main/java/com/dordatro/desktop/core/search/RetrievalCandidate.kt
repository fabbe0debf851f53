package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentChunkId

/**
 * The raw BM25 and semantic scores are copied from the hits unchanged. fusedScore is built from
 * ranks only, so they never affect ordering.
 */
data class RetrievalCandidate(
    val chunkId: DocumentChunkId,
    // null = chunk was not present in that list. 1-based within the list.
    val bm25Rank: Int?,
    val bm25Score: Double?,
    val semanticRank: Int?,
    val semanticScore: Float?,
    val fusedScore: Double,
    val titleRank: Int? = null,
) {
    // Used to break deterministic ties: the best rank the chunk reached in any list,
    // with a missing rank counting as Int.MAX_VALUE. At equal fused score a chunk
    // ranked 2nd by BM25 and unseen by semantic outranks a chunk ranked 20th by
    // semantic and unseen by BM25.
    val bestIndividualRank: Int = minOf(
        bm25Rank ?: Int.MAX_VALUE,
        semanticRank ?: Int.MAX_VALUE,
        titleRank ?: Int.MAX_VALUE,
    )
}
