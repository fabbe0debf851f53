/*
 * Immutable keyring row; data-class equals compares the wrapped_key array by reference, not
 * contents.
 */
package com.dordatro.desktop.database.workspace

public data class Sync_keyring_metadata(
  public val scope_kind: String,
  public val scope_id: String,
  public val epoch: Long,
  public val secret_alias: String,
  public val is_current: Boolean,
  public val wrapped_key: ByteArray?,
)
