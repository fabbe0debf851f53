/*
 * Immutable value pairing a brain_id with document_count and unreadable_count as Long totals.
 */
package com.dordatro.desktop.database.workspace

data class SelectDocumentCountsByBrain(
    val brain_id: String,
    val document_count: Long,
    val unreadable_count: Long,
)
