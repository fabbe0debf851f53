/*
 * Holds snapshot state for one stream; both base sequence values may be null.
 */
package com.dordatro.desktop.database.workspace

public data class Sync_snapshot_state(
  public val stream_kind: String,
  public val stream_id: String,
  public val published_base_server_seq: Long?,
  public val applied_base_server_seq: Long?,
)
