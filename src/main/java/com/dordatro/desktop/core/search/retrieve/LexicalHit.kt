package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentChunkId

/**
 * One lexical search result: a chunk and its relevance score.
 */
data class LexicalHit(
    val chunkId: DocumentChunkId,
    val score: Double,
)
