package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

class TeamWorkspaceLifecycleOwner(
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
) : AutoCloseable {

    // Under the per-workspace lock: resumes an unfinished purge, otherwise matches the
    // workspace profile against the discovered projections and turns that into an outcome.
    suspend fun reconcileBeforeOpen(workspaceId: String): TeamCleanupOutcome = lock(workspaceId).withLock {
        val known = try {
            lifecycleStore.find(workspaceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            lockUnavailable(workspaceId)
            throw error
        }
        // Checked before the profile lookup, so an interrupted purge resumes even when the profile
        // is gone.
        if (known != null && known.access == TeamLifecycleAccess.REMOVED &&
            known.purgePhase !in setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
        ) return resumePurge(known)
        val profile = profiles.find(workspaceId)
            ?: return TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        when (val discovery = discover()) {
            is Discovery.Found -> {
                // All three ids must match; the first matching row wins.
                val projection = discovery.rows.firstOrNull {
                    it.organizationId == profile.organizationId &&
                        it.syncSpaceId == profile.syncSpaceId &&
                        it.principalId == profile.principalId
                }
                if (projection == null) {
                    lockUnavailable(workspaceId)
                    TeamCleanupOutcome.ReauthenticationRequired
                } else applyProjection(workspaceId, projection)
            }
            // Offline pauses the workspace instead of locking it.
            Discovery.Offline -> TeamCleanupOutcome.Offline(pauseOffline(workspaceId))
            Discovery.ReauthenticationRequired -> {
                lockUnavailable(workspaceId)
                TeamCleanupOutcome.ReauthenticationRequired
            }
        }
    }
}
