/*
 * Routes team workspace lifecycle operations either to the workspace database manager (outbox
 * counts, closing, key and file deletion) or to the owning dependencies (the sync manager, cached
 * team sync components, and resident and active workspace bookkeeping). The sync manager is
 * fetched anew from the owner on each call, always with the same scope and server URL.
 * invalidateAndEvict does the most work, tearing down cached state in a fixed order before
 * signalling that the workspace is locked.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.sync.TeamWorkspaceRuntime
import kotlinx.coroutines.CoroutineScope

/**
 * Adapter implementing [TeamWorkspaceRuntime] over the composition root's
 * workspace and sync machinery. Each method is a thin forwarder.
 */
internal class TeamLifecycleRuntime(
    private val manager: WorkspaceDatabaseManager,
    private val owner: AppDependencies,
    private val scope: CoroutineScope,
    private val serverUrl: String,
) : TeamWorkspaceRuntime {
    /**
     * When the workspace is open, freeze runs inside its write lock, so it waits for any writer
     * currently holding that lock.
     */
    override suspend fun awaitMutationBarrier(workspaceId: WorkspaceId, freeze: () -> Unit) {
        // Closed database -> nothing can be committing through it, so freeze directly.
        manager.opened(workspaceId)?.writeLock?.withWriteLock { freeze() } ?: freeze()
    }
    override suspend fun stopAndJoin(workspaceId: WorkspaceId) =
        owner.workspaceSyncManager(scope, serverUrl).stop(workspaceId)
    override fun invalidateAndEvict(workspaceId: WorkspaceId) {
        // If cached sync components exist for this workspace, they are removed from the map first
        // and then locked and closed; if none exist, nothing happens.
        owner.teamSyncComponentsByWorkspace.remove(workspaceId)
            ?.lockAndClose()
        // The resident order and the active workspace are changed together under the lifecycle
        // lock, and the active id is cleared only when it points at this workspace.
        synchronized(owner.lifecycleLock) {
            owner.residentOrder.remove(workspaceId)
            if (owner.activeWorkspaceId == workspaceId) owner.activeWorkspaceId = null
        }
        owner.evictWorkspaceGraphs(workspaceId)
        // Signalled only after the caches are gone.
        owner.teamWorkspaceLockedFlow.tryEmit(workspaceId)
    }
    override fun countPendingOutbox(workspaceId: WorkspaceId): Long =
        manager.countPendingOutbox(workspaceId)
    override suspend fun syncNow(workspaceId: WorkspaceId) =
        owner.workspaceSyncManager(scope, serverUrl).syncNow(workspaceId)
    /**
     * Pending team workspaces are activated and open team brains reconciled before the sync
     * manager reconciles, in that order.
     */
    override suspend fun reconcileCoordinators() {
        owner.activatePendingTeamWorkspaces(scope, serverUrl)
        owner.reconcileOpenTeamBrains(scope)
        owner.workspaceSyncManager(scope, serverUrl).reconcile()
    }
    override fun closeDatabase(workspaceId: WorkspaceId) = manager.closeWorkspace(workspaceId)
    /**
     * The raw organization string is wrapped as an OrganizationId before being passed on.
     */
    override fun deleteTeamKeyMaterial(workspaceId: WorkspaceId, organizationId: String) =
        manager.deleteTeamKeyMaterial(workspaceId, OrganizationId(organizationId))
    override fun deleteDatabaseFiles(workspaceId: WorkspaceId) =
        manager.deleteDatabaseFiles(workspaceId)
    override fun deleteWorkspaceFiles(workspaceId: WorkspaceId) =
        manager.deleteWorkspaceFiles(workspaceId)
}
