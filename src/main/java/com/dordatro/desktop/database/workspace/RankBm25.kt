/*
 * Holds one ranked row: a Long internal_id, a nullable chunk_id and a Double score.
 */
package com.dordatro.desktop.database.workspace

data class RankBm25(
  val internal_id: Long,
  val chunk_id: String?,
  val score: Double,
)
