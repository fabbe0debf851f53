package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLeaveChoice
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLifecycleErrorCode
import com.dordatro.desktop.core.domain.team.TeamLifecycleException
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

class TeamWorkspaceLifecycleOwner internal constructor(
    private val endpoint: TeamWorkspaceLifecycleEndpoint,
    private val controlSessionFor: (TeamSessionBinding) -> TeamControlSession,
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val mutationGate: WorkspaceMutationGate,
    private val runtime: TeamWorkspaceRuntime,
) : AutoCloseable {

    private companion object

    // Leaves the team workspace under its lock: discovers the team state, resolves pending
    // outbox changes according to the choice, stops the runtime and asks the endpoint to leave.
    suspend fun leave(workspaceId: String, choice: TeamLeaveChoice?): TeamCleanupOutcome = lock(workspaceId).withLock {
        val profile = profiles.find(workspaceId) ?: return@withLock TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        val syncSpaceId = profile.syncSpaceId ?: return@withLock TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        when (val discovery = discover()) {
            Discovery.Offline -> return@withLock TeamCleanupOutcome.Offline(pauseOffline(workspaceId))
            Discovery.ReauthenticationRequired -> {
                lockUnavailable(workspaceId)
                return@withLock TeamCleanupOutcome.ReauthenticationRequired
            }
            is Discovery.Found -> {
                val projection = discovery.rows.firstOrNull {
                    it.organizationId == profile.organizationId &&
                        it.syncSpaceId == syncSpaceId &&
                        it.principalId == profile.principalId
                }
                if (projection == null) {
                    lockUnavailable(workspaceId)
                    return@withLock TeamCleanupOutcome.ReauthenticationRequired
                }
                // A non-active projection is stored and returned as the outcome; an active one is
                // stored and the leave continues.
                if (TeamLifecycleAccess.from(projection) != TeamLifecycleAccess.ACTIVE) {
                    return@withLock applyProjection(workspaceId, projection)
                }
                applyProjection(workspaceId, projection)
            }
        }

        // Throws IllegalArgumentException when no lifecycle record exists for the workspace.
        val previous = requireNotNull(lifecycleStore.find(workspaceId))
        // Writes are frozen behind the barrier before counting, so the outbox cannot grow between
        // the count and the stop.
        runtime.awaitMutationBarrier(workspaceId) { mutationGate.freeze(workspaceId) }
        profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.LEAVING)
        var pending = runtime.countPendingOutbox(workspaceId)
        // Pending changes with no choice undo the freeze and LEAVING state, returning the count so
        // the caller can ask.
        if (pending > 0L && choice == null) {
            mutationGate.restore(workspaceId, previous.access)
            profiles.setWorkspaceState(workspaceId, previous.access.toWorkspaceState())
            return@withLock TeamCleanupOutcome.OutboxChoiceRequired(pending)
        }
        if (pending > 0L && choice == TeamLeaveChoice.SYNC_CHANGES_FIRST) {
            // Draining reopens sync only, then writes are frozen again and the outbox recounted;
            // anything left aborts with the prior access restored.
            mutationGate.beginDrain(workspaceId)
            runtime.syncNow(workspaceId)

            mutationGate.freeze(workspaceId)
            pending = runtime.countPendingOutbox(workspaceId)
            if (pending > 0L) {
                mutationGate.restore(workspaceId, previous.access)
                profiles.setWorkspaceState(workspaceId, previous.access.toWorkspaceState())
                return@withLock TeamCleanupOutcome.RetryRequired(TeamPurgePhase.NONE, "OUTBOX_NOT_DRAINED")
            }
        }
        runtime.stopAndJoin(workspaceId)
        try {
            val binding = TeamSessionBinding(profile.organizationId, syncSpaceId, profile.principalId)
            val control = controlSessionFor(binding).controlToken(binding)
            val result = endpoint.leave(control, previous.membershipVersion)
            // Membership and provider cleanup come from the server reply; device, entitlement and
            // policy fields are kept from the stored record.
            val final = TeamWorkspaceLifecycleProjection(
                profile.organizationId,
                syncSpaceId,
                profile.principalId,
                result.membershipState,
                result.membershipVersion,
                previous.deviceAuthorizationState,
                previous.deviceAuthorizationVersion,
                previous.entitlementStatus,
                previous.commercialPolicyVersion,
                result.providerCleanupStatus,
            )
            applyProjection(workspaceId, final)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Conflict and reauthentication mean the leave was refused, so access and state are
            // rolled back and coordinators reconciled to restart the runtime stopped above.
            if (error is TeamLifecycleException &&
                error.code in setOf(
                    TeamLifecycleErrorCode.CONFLICT,
                    TeamLifecycleErrorCode.REAUTHENTICATION_REQUIRED,
                )
            ) {
                mutationGate.restore(workspaceId, previous.access)
                profiles.setWorkspaceState(workspaceId, previous.access.toWorkspaceState())
                runtime.reconcileCoordinators()
                return@withLock TeamCleanupOutcome.RetryRequired(TeamPurgePhase.NONE, error.code.name)
            }
            // Any other failure may have reached the server, so the result is reported as unknown
            // rather than retryable; anonymous exception classes have no simple name, hence the
            // fallback code.
            return@withLock leaveOutcomeUnknown(workspaceId, error::class.simpleName ?: "LEAVE_OUTCOME_UNKNOWN")
        }
    }
}
