/*
 * One row of per-entity sync state: its hlc stamp, tombstone flag and optional stream.
 */
package com.dordatro.desktop.database

data class Sync_entity_state(
  val workspace_id: String,
  val entity_type: String,
  val entity_id: String,
  val hlc_wall_millis: Long,
  val hlc_logical: Long,
  val hlc_device_id: String,
  val tombstone: Boolean,
  val stream_id: String?,
)
