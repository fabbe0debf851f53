/*
 * Holds one received envelope's JSON, keyed by workspace and server sequence number, with a
 * reason.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_pending_envelope(
  public val workspace_id: String,
  public val server_seq: Long,
  public val envelope_json: String,
  public val reason: String,
  public val received_at: Instant,
) {
  /**
   * Maps received_at between Instant and its stored Long.
   */
  public class Adapter(
    public val received_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
