/*
 * Holds one lifecycle row for a workspace as immutable values: identifiers, state strings, three
 * version counters, a pending outbox count and a nullable last error code.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Team_workspace_lifecycle(
  public val workspace_id: String,
  public val organization_id: String,
  public val sync_space_id: String,
  public val principal_id: String,
  public val lifecycle_state: String,
  public val membership_state: String,
  public val device_authorization_state: String,
  public val entitlement_status: String,
  public val provider_cleanup_status: String,
  public val membership_version: Long,
  public val device_authorization_version: Long,
  public val commercial_policy_version: Long,
  public val pending_outbox_count: Long,
  public val outbox_disposition: String,
  public val purge_phase: String,
  public val last_error_code: String?,
  public val updated_at: Instant,
) {
  /**
   * Supplies the ColumnAdapter that maps updated_at between Instant and the Long stored in its
   * column.
   */
  public class Adapter(
    public val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
