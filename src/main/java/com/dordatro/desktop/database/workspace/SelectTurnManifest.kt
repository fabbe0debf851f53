/*
 * Immutable record of one manifest entry: a position plus four non-null string identifiers.
 */
package com.dordatro.desktop.database.workspace

data class SelectTurnManifest(
    val position: Long,
    val brain_id: String,
    val document_id: String,
    val document_version_id: String,
    val source_revision_id: String,
)
