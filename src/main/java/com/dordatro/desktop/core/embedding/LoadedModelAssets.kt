package com.dordatro.desktop.core.embedding

import java.nio.file.Path

/**
 * Parsed model assets needed by one embedding object: the embedding table, the
 * normalization flag, the unknown-token id and the tokenizer.json path consumed
 * by the Hugging Face tokenizer builder.
 */
class LoadedModelAssets(
    val table: EmbeddingTable,
    val normalize: Boolean,
    val unknownTokenId: Int,
    /** tokenizer.json path, supplied to the [ai.djl] HuggingFaceTokenizer. */
    val tokenizerPath: Path,
) {
    /**
     * Width comes from the table, so it matches the row stride.
     */
    val dimensions: Int get() = table.dimensions

    /**
     * Token ids at or above this are skipped when embedding.
     */
    val vocabularySize: Int get() = table.vocabularySize
}
