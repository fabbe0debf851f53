/*
 * Immutable per-entity sync row: a three-part clock stamp, tombstone flag and nullable stream id.
 */
package com.dordatro.desktop.database.workspace

public data class Sync_entity_state(
  public val entity_type: String,
  public val entity_id: String,
  public val hlc_wall_millis: Long,
  public val hlc_logical: Long,
  public val hlc_device_id: String,
  public val tombstone: Boolean,
  public val stream_id: String?,
)
