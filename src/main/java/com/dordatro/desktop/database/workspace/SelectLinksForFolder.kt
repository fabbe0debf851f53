/*
 * Immutable value type holding a document id and status alongside an optional path, pin flag,
 * modification time, size and hash.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

data class SelectLinksForFolder(
    val document_id: String,
    val relative_path: String?,
    val pinned: Boolean?,
    val last_seen_modified_at: Instant?,
    val status: String,
    val file_size_bytes: Long?,
    val content_sha256: String?,
)
