/*
 * Immutable row value keyed by workspace_id, holding the sync mode, authorization state, optional
 * space and identity ids, and two timestamps.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_profile(
  public val workspace_id: String,
  public val sync_space_id: String?,
  public val personal_identity_id: String?,
  public val mode: String,
  public val authorization_state: String,
  public val recovery_acknowledged_at: Instant?,
  public val updated_at: Instant,
) {
  /**
   * Supplies one ColumnAdapter per Instant column, each encoding an Instant as a Long for storage
   * and decoding it back.
   */
  public class Adapter(
    public val recovery_acknowledged_atAdapter: ColumnAdapter<Instant, Long>,
    public val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
