/*
 * Pairs a nullable chunk_id with a Double score, and equality compares both fields.
 */
package com.dordatro.desktop.database.workspace

data class SearchBm25(
  val chunk_id: String?,
  val score: Double,
)
