package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.embedding.EmbeddingIndex
import com.dordatro.desktop.core.search.FtsIndex
import com.dordatro.desktop.core.search.unit.UnitFtsIndex

/** The indexers a pipeline writes into. */
class DocumentIndexers(
    val fts: FtsIndex,
    val embedding: EmbeddingIndex,
    val embeddingModelId: String,
    val unitFts: UnitFtsIndex,
)
