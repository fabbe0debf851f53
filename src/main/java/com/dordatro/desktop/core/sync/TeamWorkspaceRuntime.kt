package com.dordatro.desktop.core.sync

/**
 * Controls the team workspaces running on this device: stopping their
 * coordinators, syncing, and closing and deleting their local data.
 */
interface TeamWorkspaceRuntime {
    /** Waits for the workspace's mutation barrier, with [freeze] as the freezing step. */
    suspend fun awaitMutationBarrier(workspaceId: String, freeze: () -> Unit)

    /** Stops the workspace's coordinator and waits until it has stopped. */
    suspend fun stopAndJoin(workspaceId: String)

    fun invalidateAndEvict(workspaceId: String)

    /** Number of entries still pending in the workspace's outbox. */
    fun countPendingOutbox(workspaceId: String): Long

    suspend fun syncNow(workspaceId: String)

    /**
     * Takes no workspace id, so it acts on the coordinators of every team workspace on this
     * device.
     */
    suspend fun reconcileCoordinators()

    fun closeDatabase(workspaceId: String)

    /** Deletes the team key material of the workspace for the given organization. */
    fun deleteTeamKeyMaterial(workspaceId: String, organizationId: String)

    /**
     * Unlike deleteTeamKeyMaterial, no organization id is passed; the workspace id alone selects
     * the files.
     */
    fun deleteDatabaseFiles(workspaceId: String)

    fun deleteWorkspaceFiles(workspaceId: String)
}
