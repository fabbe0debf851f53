/*
 * Holds one sync outbox row: an operation on an entity within a stream, with payload bytes,
 * resource version, hlc wall and logical values, status and optional blob dependencies and
 * envelope.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Sync_outbox (
  val local_seq: Long,
  val entity_type: String,
  val entity_id: String,
  val operation: String,
  val stream_kind: String,
  val stream_id: String,
  val resource_version: Long,
  val payload: ByteArray,
  val hlc_wall_millis: Long,
  val hlc_logical: Long,
  val status: String,
  val depends_on_blob_ids: String?,
  val encrypted_envelope: String?,
  val created_at: Instant
) {
  /**
   * Supplies the ColumnAdapter that maps created_at between Instant and its stored Long.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>
  )
}
