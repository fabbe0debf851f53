package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * Re-ranks fused candidates after RRF by a concrete document preference: every chunk of a preferred document
 * gets the same score bonus, so all chunks of a matching document move together. It does not enlarge the
 * retrieval shortlist.
 */
internal object DocumentDatePreference {

    fun apply(
        candidates: List<RetrievalCandidate>,
        documentOf: (DocumentChunkId) -> DocumentId?,
        preference: DocumentPreference?,
        rrfK: Int,
    ): List<RetrievalCandidate> {
        // Returns the input unchanged and unsorted when there is nothing to boost.
        if (preference == null || preference.documents.isEmpty() || preference.boost <= 0.0) return candidates
        // Bonus is boost times one rank-1 RRF term; rrfK 60 and boost 1.0 give 1/61, about 0.0164.
        val bonus = preference.boost / (rrfK + 1).toDouble()
        val adjusted = candidates.map { candidate ->
            if (documentOf(candidate.chunkId) in preference.documents) candidate.copy(fusedScore = candidate.fusedScore + bonus) else candidate
        }
        // Ties fall back to best individual rank, then chunk id, so equal scores keep a stable
        // order.
        return adjusted.sortedWith(compareByDescending<RetrievalCandidate> { it.fusedScore }
            .thenBy { it.bestIndividualRank }
            .thenBy { it.chunkId.value })
    }
}
