/*
 * Reads and deletes the conflict copies of one workspace database. Listing runs on the IO
 * dispatcher without the write lock. Dismissing takes the shared write lock first and only then
 * switches to the IO dispatcher for the delete.
 */
package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.ConflictCopy
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** SQLDelight store that lists the losing-value conflict copies kept for
 *  review and lets a reviewer dismiss one. */
class SqlDelightConflictReviewStore(
    private val database: WorkspaceDatabase,
    private val workspaceId: WorkspaceId,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
) {

    suspend fun list(): List<ConflictCopy> = withContext(ioDispatcher) {
        // Each row is mapped positionally into ConflictCopy, so the argument order must match that
        // constructor's parameter order.
        database.workspaceSyncQueries.selectConflictCopies().executeAsList().map { row ->
            ConflictCopy(
                row.id,
                row.entity_type,
                row.entity_id,
                row.field_,
                row.losing_value,
                row.winner_device_id,
                row.winner_hlc_wall_millis,
                row.created_at,
            )
        }
    }

    suspend fun dismiss(id: String) {
        // The lock is taken outside the dispatcher switch, so the delete is serialized with other
        // holders of the same lock.
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                database.workspaceSyncQueries.deleteConflictCopy(id)
            }
        }
    }
}
