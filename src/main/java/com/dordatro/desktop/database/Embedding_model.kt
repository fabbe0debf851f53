/*
 * Holds one row describing an embedding model. Its created_at is stored as a Long through the
 * adapter and exposed as an Instant.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Embedding_model(
  val id: String,
  val upstream_model_id: String,
  val model_revision: String,
  val dimensions: Long,
  val normalized: Boolean,
  val vector_encoding: String,
  val asset_sha256: String,
  val created_at: Instant,
) {
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
