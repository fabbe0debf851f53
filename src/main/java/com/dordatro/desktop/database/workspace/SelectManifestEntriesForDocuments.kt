/*
 * Holds required document and brain ids plus nullable version and revision ids.
 */
package com.dordatro.desktop.database.workspace

data class SelectManifestEntriesForDocuments(
    val document_id: String,
    val brain_id: String,
    val document_version_id: String?,
    val source_revision_id: String?,
)
