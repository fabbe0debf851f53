/*
 * Carries one result row describing a document version, with its content hash, extractor, blob
 * ids, language, PII state and owning brain_id.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

/**
 * Rows compare by value because this is a data class, and nullable fields such as the blob ids and
 * language may be null.
 */
data class SelectReadyVersionsBelowStructureVersion(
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
    val structure_version: Long,
    val language: String?,
    val language_confidence: Double?,
    val pii_state: String,
    val pii_detector_version: String?,
    val source_revision_id: String?,
    val original_modified_at: Instant?,
    val brain_id: String,
)
