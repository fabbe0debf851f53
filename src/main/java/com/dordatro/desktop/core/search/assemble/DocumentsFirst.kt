package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.RetrievalCandidate

/**
 * Reorders a candidate list so its first slice spans several documents.
 *
 * Algorithm: rank documents by the summed [RetrievalCandidate.fusedScore] of their first [PASSAGES_PER_SCORE]
 * passages (ties keep the order in which documents first appeared); the top [SHARES].size documents each
 * contribute their first [SHARES]`[rank]` passages to the head, in rank order; every other candidate follows
 * in its original order. Candidates whose document cannot be resolved are never in the head but still follow
 * in the remainder.
 */
internal object DocumentsFirst {

    /** How many passages of one document get to compete for its rank. */
    const val PASSAGES_PER_SCORE: Int = 3

    /**
     * The head holds at most 3 + 2 + 1 = 6 passages.
     */
    private const val FIRST_SHARE = 3
    private const val SECOND_SHARE = 2
    private const val THIRD_SHARE = 1

    /** How many passages each of the top-ranked documents contributes to the head, by rank. */
    val SHARES: List<Int> = listOf(FIRST_SHARE, SECOND_SHARE, THIRD_SHARE)

    /**
     * @param documentOf resolves a candidate's chunk to its document, or null when it cannot be resolved.
     * @return the candidates with the head of the top-ranked documents first, then the remaining candidates
     *   in their original order.
     */
    fun order(
        candidates: List<RetrievalCandidate>,
        documentOf: (DocumentChunkId) -> DocumentId?,
    ): List<RetrievalCandidate> {
        // An empty input is returned as the same list instance rather than a copy.
        if (candidates.isEmpty()) return candidates

        // Insertion order records when each document first appeared, which the tie-break below
        // depends on.
        val byDocument = LinkedHashMap<DocumentId, MutableList<RetrievalCandidate>>()
        for (candidate in candidates) {
            // Unresolved candidates are left out of every group, so they can never win a head
            // slot.
            val documentId = documentOf(candidate.chunkId) ?: continue
            byDocument.getOrPut(documentId) { mutableListOf() }.add(candidate)
        }
        // For example, document A with scores 0.5, 0.4, 0.3, 0.2 sums to 1.2 because the fourth is
        // ignored. Document B with 0.9, 0.1 sums to 1.0, so A ranks first.
        val rankedDocuments = byDocument.entries
            .map { (documentId, passages) ->
                // Each document's first few passages speak for it; see PASSAGES_PER_SCORE.
                documentId to passages.take(PASSAGES_PER_SCORE).sumOf { it.fusedScore }
            }
            .withIndex()
            .sortedWith(compareByDescending<IndexedValue<Pair<DocumentId, Double>>> { it.value.second }.thenBy { it.index })
            .map { it.value.first }

        val headSize = SHARES.size
        // With fewer documents than shares, only those documents contribute, and the head shrinks
        // accordingly.
        val winners = rankedDocuments.take(headSize)
        val head = mutableListOf<RetrievalCandidate>()
        // Each winning document contributes as many passages as its rank's share, in winner order.
        winners.forEachIndexed { i, documentId -> head += byDocument.getValue(documentId).take(SHARES[i]) }

        // Removing by chunk id also drops later duplicates of a head passage from the remainder.
        val chosen = head.mapTo(HashSet()) { it.chunkId }
        // Everything not already in the head, in the original order.
        val backfill = candidates.filter { it.chunkId !in chosen }
        return head + backfill
    }
}
