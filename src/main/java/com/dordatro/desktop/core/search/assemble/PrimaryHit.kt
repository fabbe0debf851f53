package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.data.document.SearchChunk
import com.dordatro.desktop.core.search.RetrievalCandidate

/**
 * A selected chunk together with the retrieval candidate that produced it
 * and its positions in the fused ranking and in the selection.
 */
data class PrimaryHit(
    val chunk: SearchChunk,
    val candidate: RetrievalCandidate,
    val fusedRank: Int,
    val selectionRank: Int,
)
