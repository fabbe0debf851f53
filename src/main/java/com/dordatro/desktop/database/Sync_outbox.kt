/*
 * Holds one queued row of the sync outbox: a change to an entity, with its stream, resource
 * version, byte payload, wall-millis and logical clock pair, status and creation time.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_outbox(
  public val local_seq: Long,
  public val workspace_id: String,
  public val entity_type: String,
  public val entity_id: String,
  public val operation: String,
  public val stream_kind: String,
  public val stream_id: String,
  public val resource_version: Long,
  public val payload: ByteArray,
  public val hlc_wall_millis: Long,
  public val hlc_logical: Long,
  public val status: String,
  public val depends_on_blob_ids: String?,
  public val encrypted_envelope: String?,
  public val created_at: Instant,
) {
  /**
   * Gives SQLDelight the adapter that maps created_at between Instant and the Long stored in the
   * column.
   */
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
