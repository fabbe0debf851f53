/*
 * Holds one stored brain row with its workspace_id, pinned flag and Instant timestamps.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Brain (
    val id: String,
    val workspace_id: String,
    val name: String,
    val is_pinned: Boolean,
    val created_at: Instant,
    val updated_at: Instant,
    val last_opened_at: Instant?
) {
    /**
     * Each adapter maps an Instant column to and from a stored Long.
     */
    class Adapter (
        val created_atAdapter: ColumnAdapter<Instant, Long>,
        val updated_atAdapter: ColumnAdapter<Instant, Long>,
        val last_opened_atAdapter: ColumnAdapter<Instant, Long>
    )
}
