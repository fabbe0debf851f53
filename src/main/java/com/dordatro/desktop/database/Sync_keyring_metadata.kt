/*
 * Row describing a keyring epoch for a workspace scope, with an optional wrapped key.
 */
package com.dordatro.desktop.database

data class Sync_keyring_metadata(
  val workspace_id: String,
  val scope_kind: String,
  val scope_id: String,
  val epoch: Long,
  val secret_alias: String,
  val is_current: Boolean,
  val wrapped_key: ByteArray?,
)
