/*
 * Holds a document id with nullable version and revision ids, compared by value.
 */
package com.dordatro.desktop.database.workspace

data class SelectManifestEntriesForBrain(
    val document_id: String,
    val document_version_id: String?,
    val source_revision_id: String?,
)
