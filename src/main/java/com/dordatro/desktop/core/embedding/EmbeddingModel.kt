package com.dordatro.desktop.core.embedding

/**
 * An on-device text-embedding model described by an [EmbeddingModelDescriptor].
 */
interface EmbeddingModel {
    /** Immutable identity of this model. */
    val descriptor: EmbeddingModelDescriptor

    /** Embeds [text] into a fixed-size vector. */
    suspend fun embed(text: String): FloatArray
}
