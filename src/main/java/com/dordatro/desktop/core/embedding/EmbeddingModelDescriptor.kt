package com.dordatro.desktop.core.embedding

/**
 * Immutable identity of an embedding implementation: its [id], upstream model,
 * revision, vector width and whether its output is unit-normalized.
 */
data class EmbeddingModelDescriptor(
    val id: String,
    val upstreamModelId: String,
    val revision: String,
    val dimensions: Int,
    val normalized: Boolean,
) {
    /**
     * Vectors are 256 floats. Because normalized is true, the cosine similarity of two of them
     * equals their plain dot product.
     */
    companion object {
        /** The multilingual potion model: 256 normalized dimensions. */
        val POTION_MULTILINGUAL_128M = EmbeddingModelDescriptor(
            id = "potion-multilingual-128m:v1",
            upstreamModelId = "minishlab/potion-multilingual-128M",
            revision = "v1",
            dimensions = 256,
            normalized = true,
        )
    }
}
