package com.dordatro.desktop.core.embedding

/**
 * A chunk whose vector has already been produced by the model.
 */
data class PreparedChunkEmbedding(
    val chunkId: String,
    val vector: ByteArray,
)
