/*
 * Row type for a document in a brain, with name, media type, status, optional version and failure
 * code, and two timestamps.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Document(
  val id: String,
  val brain_id: String,
  val display_name: String,
  val media_type: String,
  val original_extension: String?,
  val latest_version_id: String?,
  val status: String,
  val failure_code: String?,
  val created_at: Instant,
  val updated_at: Instant,
) {
  /**
   * Supplies one adapter per timestamp column, each converting Instant to and from a stored Long.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
