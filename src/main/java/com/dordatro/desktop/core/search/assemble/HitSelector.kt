/*
 * Scans the candidates once in their given order, sharing a set of seen ids and the growing
 * selected list with the eligibility check. Each accepted candidate keeps its 1-based input
 * position and its 1-based selection position.
 */
package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.data.document.SearchChunk
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.search.RetrievalCandidate
import com.dordatro.desktop.core.search.SearchConfig
import kotlin.math.abs

/**
 * Picks primary hits from an ordered candidate list, skipping duplicate ids, candidates without a hydrated
 * [SearchChunk], and candidates within `neighborDistance` (same document version) of an already-selected
 * primary. Stops after [SearchConfig.maxPrimaryHits].
 */
internal class HitSelector {

    fun select(
        candidates: List<RetrievalCandidate>,
        hydrated: Map<DocumentChunkId, SearchChunk>,
        config: SearchConfig,
    ): List<PrimaryHit> {
        val selected = ArrayList<PrimaryHit>(config.maxPrimaryHits)
        val seen = HashSet<DocumentChunkId>()
        for ((index, candidate) in candidates.withIndex()) {
            if (selected.size >= config.maxPrimaryHits) break
            val chunk = eligibleChunk(candidate, hydrated, seen, selected, config) ?: continue
            // selectionRank is taken before the add, so if indexes 0 and 2 are accepted and index
            // 1 skipped, they get fusedRank 1 and 3 and selectionRank 1 and 2.
            selected += PrimaryHit(
                chunk = chunk,
                candidate = candidate,
                fusedRank = index + 1,
                selectionRank = selected.size + 1,
            )
        }
        return selected
    }

    private fun eligibleChunk(
        candidate: RetrievalCandidate,
        hydrated: Map<DocumentChunkId, SearchChunk>,
        seen: MutableSet<DocumentChunkId>,
        selected: List<PrimaryHit>,
        config: SearchConfig,
    ): SearchChunk? {
        // The id is marked seen before the hydration and adjacency checks, so a later duplicate of
        // a rejected candidate is skipped too.
        if (!seen.add(candidate.chunkId)) return null          // duplicate id across lists
        val chunk = hydrated[candidate.chunkId] ?: return null  // not hydrated
        return if (selected.any { isAdjacent(it.chunk, chunk, config.neighborDistance) }) null else chunk
    }

    /**
     * The distance is inclusive: with neighborDistance 2 and a selected chunkIndex 5, indexes 3
     * through 7 of that version count as adjacent.
     */
    private fun isAdjacent(selected: SearchChunk, candidate: SearchChunk, neighborDistance: Int): Boolean =
        selected.chunk.documentVersionId == candidate.chunk.documentVersionId &&
            abs(selected.chunk.chunkIndex - candidate.chunk.chunkIndex) <= neighborDistance
}
