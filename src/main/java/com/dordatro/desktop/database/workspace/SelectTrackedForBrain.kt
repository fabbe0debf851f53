/*
 * Pairs a document's enabled flag with its folder id and folder flag, all nullable.
 */
package com.dordatro.desktop.database.workspace

data class SelectTrackedForBrain(
    val document_id: String,
    val enabled: Boolean?,
    val folder_id: String?,
    val folder_enabled: Boolean?,
)
