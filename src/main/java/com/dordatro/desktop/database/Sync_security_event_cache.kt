/*
 * Holds one cached security event for a workspace, numbered by seq, with optional actor and target
 * device ids.
 */
package com.dordatro.desktop.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Sync_security_event_cache(
  val workspace_id: String,
  val seq: Long,
  val event_type: String,
  val actor_device_id: String?,
  val target_device_id: String?,
  val created_at: Instant
) {
  /**
   * Only created_at needs conversion; its Instant is stored as a Long.
   */
  @StabilityInferred(parameters = 0)
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>
  )
}
