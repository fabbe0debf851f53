/*
 * Carries one blob transfer row as immutable values, where the ciphertext hash and size may be
 * null.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Sync_blob_transfer(
  val blob_id: String,
  val workspace_id: String,
  val direction: String,
  val state: String,
  val stream_kind: String,
  val stream_id: String,
  val key_epoch: Long,
  val content_role: String,
  val ciphertext_sha256: String?,
  val ciphertext_size: Long?,
  val attempts: Long,
  val updated_at: Instant,
) {
  /**
   * Supplies the ColumnAdapter that maps the stored Long column to the Instant in updated_at.
   */
  class Adapter(
    val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
