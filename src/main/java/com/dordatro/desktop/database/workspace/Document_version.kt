/*
 * Models one stored version of a document as an immutable value: content hash and size, extractor
 * identity, optional blob references and language data, plus two timestamps kept as Long columns.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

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
    val structure_version: Long,
    val language: String?,
    val language_confidence: Double?,
    val pii_state: String,
    val pii_detector_version: String?,
    val source_revision_id: String?,
    val original_modified_at: Instant?
) {
    /**
     * Groups the Instant-to-Long converters that both timestamp columns need when they are read or
     * written.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, Long>,
        val original_modified_atAdapter: ColumnAdapter<Instant, Long>
    )
}
