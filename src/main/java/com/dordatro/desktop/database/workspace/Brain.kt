/*
 * Holds one brain row as an immutable value: its name, pin flag and three timestamps, of which
 * only last_opened_at may be null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

@StabilityInferred(parameters = 0)
data class Brain(
    val id: String,
    val name: String,
    val is_pinned: Boolean,
    val created_at: Instant,
    val updated_at: Instant,
    val last_opened_at: Instant?,
) {
    /**
     * There is one adapter per Instant column, and each maps the Instant to a stored Long.
     */
    @StabilityInferred(parameters = 1)
      class Adapter(val created_atAdapter: ColumnAdapter<Instant, Long>,
val updated_atAdapter: ColumnAdapter<Instant, Long>,
val last_opened_atAdapter: ColumnAdapter<Instant, Long>)
}
