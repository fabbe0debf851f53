/*
 * It has the same fields as SearchBm25 but is a separate type, so neither converts to the other.
 */
package com.dordatro.desktop.database.workspace

data class SearchBm25InDocuments(
  val chunk_id: String?,
  val score: Double,
)
