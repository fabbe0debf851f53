/*
 * Holds one chunk row with its ids, index, text, optional heading path, start and end anchors as
 * type-and-data string pairs, plus display name and media type.
 */
package com.dordatro.desktop.database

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
