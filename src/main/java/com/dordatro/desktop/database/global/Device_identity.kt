/*
 * Holds one device identity row; the nested Adapter supplies the ColumnAdapters that convert
 * created_at and updated_at between Instant and their stored Long form.
 */
package com.dordatro.desktop.database.global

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
  val machine_fingerprint: String?,
) {
  public class Adapter(
    public val created_atAdapter: ColumnAdapter<Instant, Long>,
    public val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
