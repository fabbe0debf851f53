/*
 * Holds one auto-sync folder row as an immutable value, with its Instant columns stored as Long in
 * the database.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Auto_sync_folder(
    val id: String,
    val brain_id: String,
    val root_path: String,
    val enabled: Boolean,
    val created_at: Instant,
    val last_scan_at: Instant?,
    val last_status: String,
) {
    /**
     * Each adapter converts between Instant and the stored Long, and last_scan_at stays nullable
     * on the row.
     */
    @StabilityInferred(parameters = 1)
      class Adapter(val created_atAdapter: ColumnAdapter<Instant, Long>,
val last_scan_atAdapter: ColumnAdapter<Instant, Long>)
}
