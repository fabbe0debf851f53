package com.dordatro.desktop.database

/**
 * Canonical extracted text per document version.
 */
data class Document_text(
    val document_version_id: String,
    val canonical_text: String,
    val canonical_blocks: String?,
    val character_count: Long,
)
