/*
 * Row describing a chat thread: its title, scope kind, and created and updated times.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Chat_thread(
    val id: String,
    val title: String,
    val created_at: Instant,
    val updated_at: Instant,
    val scope_kind: String,
) {
    /**
     * Each timestamp takes its own Instant-to-Long column adapter.
     */
    class Adapter(
        val created_atAdapter: ColumnAdapter<Instant, Long>,
        val updated_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
