/*
 * Holds one stored piece of a document version's text as an immutable value, with its order index,
 * optional heading path, and typed start and end anchors.
 */
package com.dordatro.desktop.database.workspace

data class Document_chunk(
        val internal_id: Long,
        val id: String,
        val brain_id: String,
        val document_id: String,
        val document_version_id: String,
        val chunk_index: Long,
        val text: String,
        val heading_path: String?,
        val start_anchor_type: String,
        val start_anchor_data: String,
        val end_anchor_type: String,
        val end_anchor_data: String,
        val character_count: Long,
)
