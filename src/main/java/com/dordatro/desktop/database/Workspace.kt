/*
 * Describes a workspace row with its id, type, display name and creation time.
 */
package com.dordatro.desktop.database

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Workspace(
  val id: String,
  val created_at: Instant,
  val type: String,
  val display_name: String
) {
  /**
   * Maps the creation Instant to and from the Long stored in its column.
   */
  @StabilityInferred(parameters = 0)
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>
  )
}
