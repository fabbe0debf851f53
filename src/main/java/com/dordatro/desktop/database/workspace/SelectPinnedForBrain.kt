/*
 * Holds one row pairing a document_id with its enabled flag.
 */
package com.dordatro.desktop.database.workspace

data class SelectPinnedForBrain(
    val document_id: String,
    val enabled: Boolean,
)
