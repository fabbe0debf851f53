/*
 * Pairs a document_id with its latest_version_id, one row per result.
 */
package com.dordatro.desktop.database.workspace

data class SelectReadyVersionsMissingEmbeddings(
    val document_id: String,
    val latest_version_id: String,
)
