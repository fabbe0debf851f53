/*
 * An immutable value holding one chat message's feedback: a rating, an optional reason and the
 * time it was last updated.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_message_feedback(
    val message_id: String,
    val feedback_id: String,
    val rating: String,
    val reason: String?,
    val updated_at: Instant,
) {
    /**
     * Supplies the SQLDelight ColumnAdapter that converts updated_at between Instant and the Long
     * column value.
     */
    class Adapter(
        val updated_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
