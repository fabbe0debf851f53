/*
 * Immutable row that pairs a document's status, latest version, size, content hash and origin with
 * folder and last-seen fields.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

/**
 * The Boolean flags pinned and folder_enabled are nullable, so callers must handle null apart from
 * false.
 */
public data class SelectCandidatesForBrain(
  public val document_id: String,
  public val status: String,
  public val latest_version_id: String?,
  public val file_size_bytes: Long,
  public val content_sha256: String,
  public val original_modified_at: Instant?,
  public val origin_type: String,
  public val origin_uri: String,
  public val pinned: Boolean?,
  public val folder_id: String?,
  public val relative_path: String?,
  public val last_seen_modified_at: Instant?,
  public val last_error_code: String?,
  public val folder_enabled: Boolean?,
)
