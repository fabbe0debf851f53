/*
 * Holds one cached security event row; its nested Adapter carries the ColumnAdapter that converts
 * created_at between Instant and the stored Long.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_security_event_cache(
  public val seq: Long,
  public val event_type: String,
  public val actor_device_id: String?,
  public val target_device_id: String?,
  public val created_at: Instant,
) {
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
