/*
 * Immutable record of one summary text for a document version.
 */
package com.dordatro.desktop.database.workspace

/**
 * unit_id may be null; source_unit_ids is a single String.
 */
data class Summary(
    val id: String,
    val document_version_id: String,
    val unit_id: String?,
    val level: String,
    val method: String,
    val text: String,
    val source_unit_ids: String,
    val source_hash: String,
    val sentence_count: Long,
    val summarizer_version: String,
    val created_at: Long
)
