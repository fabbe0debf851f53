/*
 * Row for one local change to an entity, stamped with its update Instant.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Sync_local_change(
  val workspace_id: String,
  val entity_type: String,
  val entity_id: String,
  val operation: String,
  val local_revision: Long,
  val covered: Boolean,
  val updated_at: Instant,
) {
  /**
   * Supplies the adapter converting updated_at between Instant and stored Long.
   */
  class Adapter(
    val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
