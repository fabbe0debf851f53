/*
 * Immutable row value for one identity: its id, device_id, the x25519 and ed25519 public keys as
 * strings, key alias version, global state and two timestamps.
 */
package com.dordatro.desktop.database.global

import java.time.Instant

public data class SelectIdentity(
  public val id: Long,
  public val device_id: String,
  public val x25519_public_key: String,
  public val ed25519_public_key: String,
  public val key_alias_version: Long,
  public val global_state: String,
  public val created_at: Instant,
  public val updated_at: Instant,
)
