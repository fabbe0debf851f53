/*
 * Holds one pinned Ed25519 public key for a workspace, trust scope, principal and device.
 */
package com.dordatro.desktop.database

public data class Sync_peer_key_pin(
  public val workspace_id: String,
  public val trust_scope_kind: String,
  public val trust_scope_id: String,
  public val principal_id: String,
  public val device_id: String,
  public val ed25519_public_key: ByteArray,
)
