/*
 * Holds the generated database together with its driver and one write lock; closing the handle
 * closes the driver.
 */
package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.SqlDriver
import com.dordatro.desktop.database.DordatroDatabase

class DatabaseHandle(
    val database: DordatroDatabase,
    val driver: SqlDriver,
) : AutoCloseable {
    val writeLock = DatabaseWriteLock()

    override fun close() {
        driver.close()
    }
}
