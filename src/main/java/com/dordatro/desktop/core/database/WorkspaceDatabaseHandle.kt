/*
 * Bundles one workspace's generated database, its SQL driver and a write lock created per handle;
 * closing the handle closes only the driver.
 */
package com.dordatro.desktop.core.database

import app.cash.sqldelight.db.SqlDriver

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

class WorkspaceDatabaseHandle internal constructor(
    val workspaceId: WorkspaceId,
    val database: WorkspaceDatabase,
    val driver: SqlDriver,
) : AutoCloseable {
    val writeLock: DatabaseWriteLock = DatabaseWriteLock()

    override fun close() {
        driver.close()
    }
}
