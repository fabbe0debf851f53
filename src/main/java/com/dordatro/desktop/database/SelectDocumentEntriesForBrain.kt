package com.dordatro.desktop.database

import java.time.Instant

/**
 * Carries one document entry for a brain, with its status, an optional failure code, Instant
 * timestamps, and an optional latest version id and size.
 */
data class SelectDocumentEntriesForBrain(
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
  val latest_size_bytes: Long?,
)
