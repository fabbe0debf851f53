/*
 * Holds one row that pairs a folder_id and relative_path with a sha256 string and a deleted_at
 * time.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Auto_sync_ignored(
    val folder_id: String,
    val relative_path: String,
    val sha256: String,
    val deleted_at: Instant,
) {
    /**
     * Only deleted_at needs converting, between Instant and the stored Long.
     */
    @StabilityInferred(parameters = 0)
      class Adapter(val deleted_atAdapter: ColumnAdapter<Instant, Long>)
}
