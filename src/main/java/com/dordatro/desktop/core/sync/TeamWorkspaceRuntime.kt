package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Controls the team workspaces running on this device: stopping their
 * coordinators, syncing, and closing and deleting their local data.
 */
interface TeamWorkspaceRuntime {
    /** Waits for the workspace's mutation barrier, with [freeze] as the freezing step. */
    suspend fun awaitMutationBarrier(workspaceId: WorkspaceId, freeze: () -> Unit)

    /** Stops the workspace's coordinator and waits until it has stopped. */
    suspend fun stopAndJoin(workspaceId: WorkspaceId)

    fun invalidateAndEvict(workspaceId: WorkspaceId)

    /** Number of entries still pending in the workspace's outbox. */
    fun countPendingOutbox(workspaceId: WorkspaceId): Long

    suspend fun syncNow(workspaceId: WorkspaceId)

    /**
     * Takes no workspace id, so it acts on the coordinators of every team workspace on this
     * device.
     */
    suspend fun reconcileCoordinators()

    fun closeDatabase(workspaceId: WorkspaceId)

    /** Deletes the team key material of the workspace for the given organization. */
    fun deleteTeamKeyMaterial(workspaceId: WorkspaceId, organizationId: String)

    /**
     * Unlike deleteTeamKeyMaterial, no organization id is passed; the workspace id alone selects
     * the files.
     */
    fun deleteDatabaseFiles(workspaceId: WorkspaceId)

    fun deleteWorkspaceFiles(workspaceId: WorkspaceId)
}
