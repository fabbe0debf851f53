package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import java.util.concurrent.CancellationException

class TeamWorkspaceLifecycleOwner(
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val mutationGate: WorkspaceMutationGate,
    internal val runtime: TeamWorkspaceRuntime,
) : AutoCloseable {
    private suspend fun denyBeforePersistence(
        workspaceId: WorkspaceId,
        access: TeamLifecycleAccess,
    ) {
        // Access changes inside the mutation barrier, before anything is stopped or closed.
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, access)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        // A billing suspension keeps the workspace loaded; only sync is blocked.
        if (access == TeamLifecycleAccess.BILLING_SUSPENDED) return
        // The runtime is stopped and joined before eviction and closing, so no running work still
        // uses the database when it closes.
        runtime.stopAndJoin(workspaceId)
        runtime.invalidateAndEvict(workspaceId)
        runtime.closeDatabase(workspaceId)
    }

    private suspend fun lockUnavailable(workspaceId: WorkspaceId) {
        profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.SUSPENDED)
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, TeamLifecycleAccess.SUSPENDED)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        runtime.stopAndJoin(workspaceId)
        runtime.invalidateAndEvict(workspaceId)
        runtime.closeDatabase(workspaceId)
    }

    private suspend fun pauseOffline(workspaceId: WorkspaceId): TeamLifecycleAccess {
        // Sync is blocked before the runtime stops.
        mutationGate.setRemoteSyncAllowed(workspaceId, false)
        runtime.stopAndJoin(workspaceId)
        // Only ACTIVE and BILLING_SUSPENDED are kept while offline; anything else becomes SUSPENDED.
        val retained = try {
            lifecycleStore.find(workspaceId)?.access
                ?.takeIf { it == TeamLifecycleAccess.ACTIVE || it == TeamLifecycleAccess.BILLING_SUSPENDED }
                ?: TeamLifecycleAccess.SUSPENDED
        } catch (error: CancellationException) {
            // Cancellation is rethrown without locking the workspace.
            throw error
        } catch (error: Exception) {
            // If the stored access can't be read, the workspace is locked as suspended and closed
            // before the error propagates, so it never keeps its previous access.
            lockUnavailable(workspaceId)
            throw error
        }
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, retained)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        return retained
    }
}
