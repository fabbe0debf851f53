/*
 * Pairs a workspace id with its last server sequence number.
 */
package com.dordatro.desktop.database

data class Sync_cursor(
  val workspace_id: String,
  val last_server_seq: Long,
)
