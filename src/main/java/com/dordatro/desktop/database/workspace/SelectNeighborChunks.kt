/*
 * Carries one row of a chunk query, combining chunk fields with display_name and media_type.
 */
package com.dordatro.desktop.database.workspace

/**
 * heading_path is the only nullable column; every other field always holds a value.
 */
data class SelectNeighborChunks(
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
    val display_name: String,
    val media_type: String,
)
