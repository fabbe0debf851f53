/*
 * Stores and reads workspaces in the global SQLDelight database and maps the generated rows to
 * domain Workspace values. getOrCreateLocalWorkspace takes the shared write lock, moves to the IO
 * dispatcher, and in one transaction either returns the stored local workspace or inserts a new
 * personal one. The lookup and observe methods use only the dispatcher, not the lock.
 */
package com.dordatro.desktop.core.data.workspace

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.WorkspaceQueries
import com.dordatro.desktop.database.global.Workspace as WorkspaceRow
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SqlDelightWorkspaceRepository(
    private val database: GlobalDatabase,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : WorkspaceRepository {
    private val queries: WorkspaceQueries get() = database.workspaceQueries

    override suspend fun getOrCreateLocalWorkspace(): Workspace =
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // The select and the insert share one transaction, so a row is inserted only when
                // the select in that same transaction found none.
                database.workspaceQueries.transactionWithResult {
                    val existing = database.workspaceQueries.selectLocalWorkspace().executeAsOneOrNull()
                    if (existing != null) {
                        logger.info("local_workspace_loaded")
                        existing.toDomain()
                    } else {
                        // The new workspace gets a random id, the PERSONAL type and the clock's
                        // current instant. The same object is returned, so the caller gets it
                        // without reading the row back.
                        val workspace =
                            Workspace(
                                id = WorkspaceId.random(),
                                type = WorkspaceType.PERSONAL,
                                displayName = PERSONAL_DISPLAY_NAME,
                                createdAt = clock.instant(),
                            )
                        database.workspaceQueries.insertWorkspace(
                            id = workspace.id.value,
                            created_at = workspace.createdAt,
                            type = workspace.type.name,
                            display_name = workspace.displayName,
                        )
                        logger.info("local_workspace_created")
                        workspace
                    }
                }
            }
        }

    override suspend fun getWorkspace(id: WorkspaceId): Workspace? =
        withContext(ioDispatcher) {
            // Yields null when no row has this id; executeAsOneOrNull throws if more than one row
            // matches.
            queries.selectWorkspaceById(id.value).executeAsOneOrNull()?.toDomain()
        }

    /**
     * The flow is cold: asFlow emits when collected and again after each change notification for
     * this query, and mapToList runs the query on ioDispatcher.
     */
    override fun observeWorkspaces(): Flow<List<Workspace>> =
        queries.selectWorkspaces()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.map { it.toDomain() } }

    private fun WorkspaceRow.toDomain(): Workspace =
        Workspace(
            id = WorkspaceId(id),
            type = WorkspaceType.valueOf(type),
            displayName = display_name,
            createdAt = created_at,
        )

    companion object {
        const val PERSONAL_DISPLAY_NAME = "Personal"
    }
}
