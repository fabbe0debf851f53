/*
 * Bundles the full-text, embedding and unit full-text indexes with an embedding model id, exposing
 * each constructor argument as a read-only property.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.embedding.EmbeddingIndex
import com.dordatro.desktop.core.search.FtsIndex
import com.dordatro.desktop.core.search.unit.UnitFtsIndex

/** The indexers a pipeline writes into. */
class DocumentIndexers(
    ftsIndex: FtsIndex,
    embeddingIndex: EmbeddingIndex,
    modelId: String,
    unitFtsIndex: UnitFtsIndex,
) {
    val fts: FtsIndex = ftsIndex
    val embedding: EmbeddingIndex = embeddingIndex
    /**
     * Kept beside the embedding index, so callers read both from one holder.
     */
    val embeddingModelId: String = modelId
    val unitFts: UnitFtsIndex = unitFtsIndex
}
