package com.dordatro.desktop.core.ingestion

/**
 * What [ExtractionPipeline.materialize] makes of a canonical document: its [canonicalText]
 * (block texts joined by a blank line) and the [chunkDrafts] cut from it.
 */
data class MaterializedContent(
    val canonicalText: String,
    val chunkDrafts: List<ChunkDraft>,
)
