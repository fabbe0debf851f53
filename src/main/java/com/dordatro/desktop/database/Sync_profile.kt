/*
 * Carries one workspace's sync profile row: optional space and identity ids, mode and
 * authorization state as text, and two timestamps.
 */
package com.dordatro.desktop.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Sync_profile(
  val workspace_id: String,
  val sync_space_id: String?,
  val personal_identity_id: String?,
  val mode: String,
  val authorization_state: String,
  val recovery_acknowledged_at: Instant?,
  val updated_at: Instant
) {
  /**
   * Converts both Instant fields, including the nullable acknowledgement time, to and from Long
   * column values.
   */
  @StabilityInferred(parameters = 1)
  class Adapter(
    val recovery_acknowledged_atAdapter: ColumnAdapter<Instant, Long>,
    val updated_atAdapter: ColumnAdapter<Instant, Long>
  )
}
