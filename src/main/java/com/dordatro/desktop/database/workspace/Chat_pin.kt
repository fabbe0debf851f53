/*
 * Row recording when a given thread was pinned for a given brain.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_pin(
    val brain_id: String,
    val thread_id: String,
    val pinned_at: Instant,
) {
    /**
     * Supplies the conversion between pinned_at as an Instant and its stored Long.
     */
    class Adapter(
        val pinned_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
