/*
 * Hides workspace storage behind a suspending get-or-create, a lookup by id that may return null,
 * and a stream of every change.
 */
package com.dordatro.desktop.core.data.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.Flow

interface WorkspaceRepository {
    suspend fun getOrCreateLocalWorkspace(): Workspace

    suspend fun getWorkspace(id: WorkspaceId): Workspace?

    fun observeWorkspaces(): Flow<List<Workspace>>
}
