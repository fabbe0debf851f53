/*
 * Holds one blob transfer row as an immutable value; the ciphertext hash and size are nullable,
 * while the attempt count is always present.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

public data class Sync_blob_transfer(
  public val blob_id: String,
  public val direction: String,
  public val state: String,
  public val stream_kind: String,
  public val stream_id: String,
  public val key_epoch: Long,
  public val content_role: String,
  public val ciphertext_sha256: String?,
  public val ciphertext_size: Long?,
  public val attempts: Long,
  public val updated_at: Instant,
) {
  /**
   * Carries the ColumnAdapter that converts updated_at between Instant and its stored Long.
   */
  public class Adapter(
    public val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
