package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.SqlDriver
import com.dordatro.desktop.database.global.GlobalDatabase

/**
 * The live global-database session handle: the SQLDelight [database] façade plus the
 * [driver] it wraps, and its own [writeLock].
 *
 * [close] releases the underlying connection.
 */
class GlobalDatabaseHandle internal constructor(
    val database: GlobalDatabase,
    val driver: SqlDriver,
) : AutoCloseable {

    /** The single-writer lock; held by the caller around writes. */
    val writeLock: DatabaseWriteLock = DatabaseWriteLock()

    /**
     * The database façade wraps this driver, so it cannot be used after close.
     */
    override fun close() {
        driver.close()
    }
}
