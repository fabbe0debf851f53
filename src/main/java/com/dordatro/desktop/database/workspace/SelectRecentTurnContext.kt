/*
 * Holds one row pairing a turn's id, status and answer category with message fields that may all
 * be null.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

data class SelectRecentTurnContext(
    val turn_id: String,
    val status: String,
    val answer_category: String?,
    val message_id: String?,
    val thread_id: String?,
    val role: String?,
    val content: String?,
    val message_created_at: Instant?,
)
