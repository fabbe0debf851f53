package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.DocumentChunkId

/** One semantic candidate: a chunk and its similarity score. */
data class SemanticHit(val chunkId: DocumentChunkId, val score: Float)
