/*
 * Holds one conflict copy row, pairing an entity field's losing value with the winner's wall
 * millis value and device id.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_conflict_copy(
  public val id: String,
  public val entity_type: String,
  public val entity_id: String,
  public val field_: String,
  public val losing_value: String,
  public val winner_hlc_wall_millis: Long,
  public val winner_device_id: String,
  public val created_at: Instant,
) {
  /**
   * Supplies the Instant-to-Long ColumnAdapter for created_at.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
