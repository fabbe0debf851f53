/*
 * Row type pairing a chunk and an embedding model with raw vector bytes.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chunk_embedding(
  val chunk_id: String,
  val embedding_model_id: String,
  val vector: ByteArray,
  val created_at: Instant,
) {
  /**
   * Carries the adapter that converts created_at between Instant and a stored Long.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
