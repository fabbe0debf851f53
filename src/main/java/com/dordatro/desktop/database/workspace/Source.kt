/*
 * Describes one source record: string ids, a source type, the original URI, a display name and the
 * time it was added.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Source(
    val id: String,
    val brain_id: String,
    val document_id: String,
    val source_type: String,
    val original_uri: String,
    val display_name: String,
    /**
     * Stored as a Long column through [Adapter.added_atAdapter].
     */
    val added_at: Instant,
) {
    /**
     * Wraps a ColumnAdapter whose decode turns the stored Long into an Instant and whose encode
     * turns it back.
     */
    class Adapter(
        val added_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
