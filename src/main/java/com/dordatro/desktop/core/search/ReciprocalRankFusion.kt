package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.search.retrieve.LexicalHit
import com.dordatro.desktop.core.search.retrieve.SemanticHit

/**
 * Reciprocal Rank Fusion: fuses two ranked lists (plus an optional title hit)
 * using ranks only. score(d) = sum over lists of 1/(rrfK + rank).
 * Ties at the final-ranking level break by better individual rank, then by
 * chunkId ascending, for deterministic output independent of map iteration.
 */
object ReciprocalRankFusion {

    fun fuse(
        bm25: List<LexicalHit>,
        semantic: List<SemanticHit>,
        rrfK: Int,
        maxCandidates: Int,
        title: LexicalHit? = null,
    ): List<RetrievalCandidate> {
        // Ranks start at 1, so even rrfK = 0 never divides by zero; a first-ranked hit then
        // contributes 1.0.
        require(rrfK >= 0) { "rrfK must be non-negative" }
        require(maxCandidates > 0) { "maxCandidates must be positive" }

        data class Partial(
            var bm25Rank: Int? = null,
            var bm25Score: Double? = null,
            var semanticRank: Int? = null,
            var semanticScore: Float? = null,
            var titleRank: Int? = null,
        )

        val byId = LinkedHashMap<DocumentChunkId, Partial>()

        bm25.forEachIndexed { index, hit ->
            val partial = byId.getOrPut(hit.chunkId) { Partial() }
            /**
             * 1-based rank. If a chunk appears twice in one list, the later, worse rank and score
             * overwrite the earlier ones.
             */
            partial.bm25Rank = index + 1
            partial.bm25Score = hit.score
        }
        semantic.forEachIndexed { index, hit ->
            val partial = byId.getOrPut(hit.chunkId) { Partial() }
            partial.semanticRank = index + 1
            partial.semanticScore = hit.score
        }
        if (title != null) {
            val partial = byId.getOrPut(title.chunkId) { Partial() }
            // A title match counts as a list of its own in which the chunk ranks first.
            partial.titleRank = 1
        }

        // Example with rrfK = 60: BM25 rank 1 plus semantic rank 3 gives 1/61 + 1/63 ≈ 0.0323.
        // Empty lists with no title give an empty result.
        return byId.map { (chunkId, partial) ->
            RetrievalCandidate(
                chunkId = chunkId,
                bm25Rank = partial.bm25Rank,
                bm25Score = partial.bm25Score,
                semanticRank = partial.semanticRank,
                semanticScore = partial.semanticScore,
                fusedScore = contribution(rrfK, partial.bm25Rank) +
                    contribution(rrfK, partial.semanticRank) +
                    contribution(rrfK, partial.titleRank),
                titleRank = partial.titleRank,
            )
        }.sortedWith(
            compareByDescending<RetrievalCandidate> { it.fusedScore }
                .thenBy { it.bestIndividualRank }
                .thenBy { it.chunkId.value },
        ).take(maxCandidates)
    }

    /**
     * A list that lacks the chunk adds nothing, rather than a penalty.
     */
    private fun contribution(rrfK: Int, rank: Int?): Double =
        if (rank == null) 0.0 else 1.0 / (rrfK + rank)
}
