package com.dordatro.desktop.core.embedding

/** A ready [model] plus the identity of the asset it loaded. */
class InstalledEmbeddingModel(
    val model: EmbeddingModel,
    /** SHA-256 of the loaded model asset. */
    val assetSha256: String,
)
