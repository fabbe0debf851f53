/*
 * Holds one stored chat message, linked to its thread and turn by id.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_message (
    val id: String,
    val thread_id: String,
    val turn_id: String,
    val role: String,
    val content: String,
    val created_at: Instant
) {
    /**
     * Maps created_at between Instant and Long.
     */
    class Adapter (
        val created_atAdapter: ColumnAdapter<Instant, Long>
    )
}
