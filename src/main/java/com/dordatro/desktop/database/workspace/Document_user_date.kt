/*
 * Holds a date a user set on a document, with its precision and the time it was set.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Document_user_date(
        val document_id: String,
        val precision: String,
        val value_start: String,
        val set_at: Instant,
) {
    /**
     * Converts set_at between Instant and its stored Long through a ColumnAdapter.
     */
    class Adapter(
            val set_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
