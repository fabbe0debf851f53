/*
 * Models one document row tied to a brain, with an optional latest version, a status, an optional
 * failure code and two timestamps.
 */
package com.dordatro.desktop.database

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
   * Holds the SQLDelight column adapters that convert created_at and updated_at between Instant
   * and the stored Long value.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val updated_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
