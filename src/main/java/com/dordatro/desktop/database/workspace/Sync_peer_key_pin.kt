/*
 * Holds one pinned Ed25519 public key for a principal's device within a trust scope.
 */
package com.dordatro.desktop.database.workspace

data class Sync_peer_key_pin (
  val trust_scope_kind: String,
  val trust_scope_id: String,
  val principal_id: String,
  val device_id: String,
  val ed25519_public_key: ByteArray
)
