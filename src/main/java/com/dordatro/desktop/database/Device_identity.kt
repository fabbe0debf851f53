/*
 * Holds a device's identifier, its X25519 and Ed25519 public keys, and created and updated times.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Device_identity(
  val id: Long,
  val device_id: String,
  val x25519_public_key: String,
  val ed25519_public_key: String,
  val key_alias_version: Long,
  val global_state: String,
  val created_at: Instant,
  val updated_at: Instant,
) {
  /**
   * Each timestamp gets its own adapter, because the property is an Instant while the column holds
   * a Long.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
