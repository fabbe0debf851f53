package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLifecycleErrorCode
import com.dordatro.desktop.core.domain.team.TeamLifecycleException
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class TeamWorkspaceLifecycleOwner(
    private val identitySession: IdentitySessionProvider,
    private val deviceId: () -> DeviceId?,
    private val endpoint: TeamWorkspaceLifecycleEndpoint,
    private val profiles: GlobalTeamProfileStore,
    private val mutationGate: WorkspaceMutationGate,
    private val runtime: TeamWorkspaceRuntime,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : AutoCloseable {

    // The leave result is unknown: revoke local access, stop the workspace and ask for a retry.
    private suspend fun leaveOutcomeUnknown(
        workspaceId: String,
        code: String,
    ): TeamCleanupOutcome {
        // The workspace is marked LEAVING before any teardown starts, so the stored state shows
        // the pending leave even if a later step throws.
        profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.LEAVING)
        // Access is revoked and remote sync disabled inside the mutation barrier, before the
        // runtime is stopped.
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, TeamLifecycleAccess.ACCESS_REVOKED)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        // The runtime is stopped and joined before eviction and before the database closes, so no
        // running work still uses the closed database.
        runtime.stopAndJoin(workspaceId)
        runtime.invalidateAndEvict(workspaceId)
        runtime.closeDatabase(workspaceId)
        // NONE because no purge phase has run yet; the caller's code is passed through.
        return TeamCleanupOutcome.RetryRequired(TeamPurgePhase.NONE, code)
    }

    private suspend fun discover(): Discovery {
        val token = try {
            identitySession.accessToken()
        } catch (exception: AuthException) {
            // An unavailable provider counts as offline, not as a sign-in problem.
            if (exception.code == AuthErrorCode.PROVIDER_UNAVAILABLE) return Discovery.Offline
            // Only NOT_AUTHENTICATED is logged at info, but every other auth error also requires
            // reauthentication.
            if (exception.code == AuthErrorCode.NOT_AUTHENTICATED) {
                logger.info(
                    "team_lifecycle_reauthentication_required",
                    "code" to exception.code.name,
                )
            } else {
                logger.warn(
                    "team_lifecycle_reauthentication_required",
                    "code" to exception.code.name,
                )
            }
            return Discovery.ReauthenticationRequired
        }
        // A missing device identity is treated as needing reauthentication.
        val localDeviceId = withContext(ioDispatcher) { deviceId() }
        if (localDeviceId == null) {
            logger.warn("team_lifecycle_device_identity_missing")
            return Discovery.ReauthenticationRequired
        }
        return try {
            Discovery.Found(endpoint.lifecycle(token, localDeviceId))
        } catch (exception: TeamLifecycleException) {
            // Only NETWORK_UNAVAILABLE means offline; any other lifecycle error requires
            // reauthentication.
            if (exception.code == TeamLifecycleErrorCode.NETWORK_UNAVAILABLE) {
                Discovery.Offline
            } else {
                logger.warn("team_lifecycle_discovery_failed", "code" to exception.code.name)
                Discovery.ReauthenticationRequired
            }
        }
    }

}
