/*
 * Holds a document version's report row: page tallies split by outcome, a unit count, warnings
 * text and the owning document id; only page_count may be null.
 */
package com.dordatro.desktop.database.workspace

data class SelectReportsForBrain(
    val document_version_id: String,
    val page_count: Long?,
    val pages_with_text: Long,
    val pages_empty: Long,
    val pages_failed: Long,
    val pages_images_without_text: Long,
    val unit_count: Long,
    val warnings: String,
    val document_id: String,
)
