/*
 * Holds one received envelope kept as JSON text, with its server sequence and reason.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Sync_pending_envelope (
  val server_seq: Long,
  val envelope_json: String,
  val reason: String,
  val received_at: Instant
) {
  /**
   * Carries the ColumnAdapter converting received_at between Instant and its stored Long.
   */
  class Adapter(
    val received_atAdapter: ColumnAdapter<Instant, Long>
  )
}
