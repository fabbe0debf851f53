/*
 * It has the same fields as RankBm25, but the compiler treats it as a separate type.
 */
package com.dordatro.desktop.database.workspace

data class RankHeadingBm25(
  val internal_id: Long,
  val chunk_id: String?,
  val score: Double,
)
