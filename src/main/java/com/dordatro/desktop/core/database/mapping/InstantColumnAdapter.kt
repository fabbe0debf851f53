package com.dordatro.desktop.core.database.mapping

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

/**
 * Bidirectional adapter that stores [Instant] as epoch-milliseconds in a
 * SQLDelight INTEGER column.
 */
object InstantColumnAdapter : ColumnAdapter<Instant, Long> {
    override fun decode(databaseValue: Long): Instant = Instant.ofEpochMilli(databaseValue)
    /**
     * toEpochMilli drops sub-millisecond nanos and throws ArithmeticException for instants outside
     * the Long millisecond range.
     */
    override fun encode(value: Instant): Long = value.toEpochMilli()
}
