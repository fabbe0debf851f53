package com.dordatro.desktop.database

/**
 * Pairs a chunk id, which may be null, with its BM25 score.
 */
data class SearchBm25(
  val chunk_id: String?,
  val score: Double,
)
