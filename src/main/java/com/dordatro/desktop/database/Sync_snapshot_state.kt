/*
 * Records, per workspace and stream, the published and applied base server sequence numbers;
 * either may be null.
 */
package com.dordatro.desktop.database

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class Sync_snapshot_state(
  val workspace_id: String,
  val stream_kind: String,
  val stream_id: String,
  val published_base_server_seq: Long?,
  val applied_base_server_seq: Long?
)
