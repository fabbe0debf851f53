/*
 * Immutable row holding a document's folder, path, enabled flag, last-seen modification time and
 * error code.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Auto_sync_document(
  val document_id: String,
  val brain_id: String,
  val enabled: Boolean?,
  val folder_id: String?,
  val relative_path: String?,
  val last_seen_modified_at: Instant?,
  val last_error_code: String?,
) {
  /**
   * Its ColumnAdapter maps that Instant to a stored Long.
   */
  class Adapter(
    val last_seen_modified_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
