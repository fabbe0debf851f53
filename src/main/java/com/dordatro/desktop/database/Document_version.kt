/*
 * Models a stored document version row with a content hash, size, import path, extractor identity,
 * optional blob references, and a creation Instant whose stored form is a Long.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

// ── Document source model ────────────────────────────────────────────────────

/**
 * One content version of a document.
 */
data class Document_version(
    val id: String,
    val document_id: String,
    val content_sha256: String,
    val file_size_bytes: Long,
    val imported_relative_path: String,
    val extractor_id: String,
    val extractor_version: Long,
    val source_blob_id: String?,
    val canonical_text_blob_id: String?,
    val created_at: Instant,
) {
    /**
     * Bundles the ColumnAdapter that converts created_at between Instant in code and Long in
     * storage.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
