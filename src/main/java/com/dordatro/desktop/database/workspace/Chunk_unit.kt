/*
 * Row type tying a chunk to a unit at a numbered position.
 */
package com.dordatro.desktop.database.workspace

data class Chunk_unit(
  val chunk_id: String,
  val unit_id: String,
  val `position`: Long,
)
