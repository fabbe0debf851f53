/*
 * Immutable record of one choice at a given position; its document version and source revision ids
 * may be null.
 */
package com.dordatro.desktop.database.workspace

data class SelectTurnChoices(
    val position: Long,
    val choice_id: String,
    val reference_kind: String,
    val reference_id: String,
    val document_version_id: String?,
    val source_revision_id: String?,
    val alias: String,
    val display_snapshot: String,
)
