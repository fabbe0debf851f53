/*
 * Immutable value carrying a document id, its brain_id, name, media type and status, with Instant
 * timestamps.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

/**
 * Five fields are nullable, among them latest_version_id and latest_size_bytes.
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
    val origin_uri: String?,
)
