/*
 * Holds one embedding vector for a chunk, kept per embedding model.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chunk_embedding(
  val chunk_id: String,
  val embedding_model_id: String,
  val vector: ByteArray,
  val created_at: Instant,
) {
  /**
   * Converts created_at between the Instant property and the stored Long column.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
