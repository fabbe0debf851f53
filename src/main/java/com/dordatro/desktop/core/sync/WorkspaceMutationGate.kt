package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory lifecycle gate that tracks, per workspace, the lifecycle access,
 * the mutation mode and whether remote sync is allowed. Registered team
 * workspaces without a known state fail closed.
 */
@StabilityInferred(parameters = 0)
class WorkspaceMutationGate {

    enum class Mode { NORMAL, FROZEN, DRAINING }

    private val access = ConcurrentHashMap<WorkspaceId, TeamLifecycleAccess>()
    private val modes = ConcurrentHashMap<WorkspaceId, Mode>()
    private val remoteSync = ConcurrentHashMap<WorkspaceId, Boolean>()
    private val teamWorkspaces: MutableSet<WorkspaceId> = ConcurrentHashMap.newKeySet()

    /** Registers a team workspace; unless already known it starts suspended, frozen and without remote sync. */
    fun registerTeam(workspaceId: WorkspaceId) {
        teamWorkspaces += workspaceId
        // putIfAbsent keeps a state already set by update, so re-registering never resets a
        // workspace to frozen.
        access.putIfAbsent(workspaceId, TeamLifecycleAccess.SUSPENDED)
        modes.putIfAbsent(workspaceId, Mode.FROZEN)
        remoteSync.putIfAbsent(workspaceId, false)
    }

    fun update(workspaceId: WorkspaceId, state: TeamLifecycleAccess) {
        access[workspaceId] = state
        // Overwrites any DRAINING or FROZEN set by beginDrain or freeze; the mode follows only
        // permitsCommercialWrites.
        modes[workspaceId] = if (state.permitsCommercialWrites) Mode.NORMAL else Mode.FROZEN
        // Remote sync follows permitsPull on its own, independent of the write permission.
        remoteSync[workspaceId] = state.permitsPull
    }

    /**
     * Team registration survives, so a cleared team workspace reads back as SUSPENDED, FROZEN and
     * without remote sync.
     */
    fun clear(workspaceId: WorkspaceId) {
        access.remove(workspaceId)
        modes.remove(workspaceId)
        remoteSync.remove(workspaceId)
    }

    fun current(workspaceId: WorkspaceId): TeamLifecycleAccess =
        access[workspaceId] ?: if (workspaceId in teamWorkspaces) {
            TeamLifecycleAccess.SUSPENDED
        } else TeamLifecycleAccess.ACTIVE

    fun mode(workspaceId: WorkspaceId): Mode =
        modes[workspaceId] ?: if (workspaceId in teamWorkspaces) Mode.FROZEN else Mode.NORMAL

    fun setRemoteSyncAllowed(workspaceId: WorkspaceId, allowed: Boolean) {
        // The next update or restore overwrites this value.
        remoteSync[workspaceId] = allowed
    }

    fun remoteSyncAllowed(workspaceId: WorkspaceId): Boolean =
        remoteSync[workspaceId] ?: (workspaceId !in teamWorkspaces)

    fun beginDrain(workspaceId: WorkspaceId) {
        modes[workspaceId] = Mode.DRAINING
    }

    fun freeze(workspaceId: WorkspaceId) {
        modes[workspaceId] = Mode.FROZEN
    }

    fun restore(workspaceId: WorkspaceId, state: TeamLifecycleAccess) {
        update(workspaceId, state)
    }

    /** Throws unless the access permits commercial writes and the mode is NORMAL. */
    fun requireMutationAllowed(workspaceId: WorkspaceId) {
        val state = current(workspaceId)
        // Both must hold: an access that permits writes still throws while the mode is DRAINING or
        // FROZEN.
        if (!(state.permitsCommercialWrites && mode(workspaceId) == Mode.NORMAL)) {
            throw WorkspaceMutationFrozenException(workspaceId, state)
        }
    }
}
