/*
 * Holds one chat message row, tied to a thread_id and a turn_id, with role and content kept as
 * plain strings.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Chat_message(
    val id: String,
    val thread_id: String,
    val turn_id: String,
    val role: String,
    val content: String,
    val created_at: Instant,
) {
    /**
     * created_at is the only column converted, from Instant to the stored Long.
     */
    @StabilityInferred(parameters = 0)
      class Adapter(val created_atAdapter: ColumnAdapter<Instant, Long>)
}
