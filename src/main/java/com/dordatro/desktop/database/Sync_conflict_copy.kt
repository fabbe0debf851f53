/*
 * Carries one conflict copy row holding an entity field's losing value and the winner's wall
 * millis and device id.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Sync_conflict_copy(
  val id: String,
  val workspace_id: String,
  val entity_type: String,
  val entity_id: String,
  val field_: String,
  val losing_value: String,
  val winner_hlc_wall_millis: Long,
  val winner_device_id: String,
  val created_at: Instant,
) {
  /**
   * Converts the stored Long column into the Instant in created_at.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
