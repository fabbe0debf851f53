package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.ProviderCleanupStatus
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import java.time.Clock

class TeamWorkspaceLifecycleOwner(
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val mutationGate: WorkspaceMutationGate,
    private val clock: Clock,
) : AutoCloseable {

    // Persists the lifecycle record derived from the projection, updates the mutation gate and the
    // profile store, and continues a pending purge once the workspace has been removed.
    private suspend fun applyProjection(
        workspaceId: String,
        projection: TeamWorkspaceLifecycleProjection,
    ): TeamCleanupOutcome {
        val access = TeamLifecycleAccess.from(projection)
        // Any non-active access goes through denyBeforePersistence ahead of the store write and
        // the gate update below.
        if (access != TeamLifecycleAccess.ACTIVE) {
            denyBeforePersistence(workspaceId, access)
        }
        val previous = lifecycleStore.find(workspaceId)
        val incoming = ProviderCleanupStatus.fromWire(projection.providerCleanupStatus)
        // An unknown incoming status keeps whatever status was recorded before.
        val status =
            if (incoming == ProviderCleanupStatus.UNKNOWN) {
                // With no earlier record, UNKNOWN is stored as is.
                previous?.providerCleanupStatus ?: incoming
            } else {
                incoming
            }
        // Outbox count, disposition and purge phase carry over from the earlier record; a first
        // record starts at 0, RETAINED and NONE.
        val record =
            TeamWorkspaceLifecycleRecord(
                workspaceId,
                projection.organizationId,
                projection.syncSpaceId,
                projection.principalId,
                access,
                projection.membershipState,
                projection.deviceAuthorizationState,
                projection.entitlementStatus,
                projection.membershipVersion,
                projection.deviceAuthorizationVersion,
                projection.commercialPolicyVersion,
                previous?.pendingOutboxCount ?: 0L,
                previous?.outboxDisposition ?: TeamOutboxDisposition.RETAINED,
                previous?.purgePhase ?: TeamPurgePhase.NONE,
                status,
                null,
                clock.instant(),
                null,
            )
        if (access == TeamLifecycleAccess.REMOVED) {
            // A removal also requests a purge within the same store call, unlike a plain upsert.
            lifecycleStore.upsertRemovedAndRequestPurge(record)
        } else {
            lifecycleStore.upsert(record)
        }
        mutationGate.update(workspaceId, access)
        return when (access) {
            TeamLifecycleAccess.ACTIVE -> {
                profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.ACTIVE)
                TeamCleanupOutcome.Active
            }
            TeamLifecycleAccess.BILLING_SUSPENDED -> {
                profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.BILLING_SUSPENDED)
                TeamCleanupOutcome.Locked(access)
            }
            TeamLifecycleAccess.REMOVED -> {
                profiles.setActivationState(
                    workspaceId,
                    EffectiveTeamState.REMOVED,
                    TeamWorkspaceState.ACCESS_REVOKED,
                )
                // Re-read after the upsert so the purge phase reflects what the store now holds,
                // not the value copied into record; a missing record throws here.
                val persisted = requireNotNull(lifecycleStore.find(workspaceId))
                // A finished purge is not run again; the stored outbox count is reported instead.
                if (persisted.purgePhase == TeamPurgePhase.COMPLETE) {
                    TeamCleanupOutcome.Purged(persisted.pendingOutboxCount)
                } else {
                    resumePurge(persisted)
                }
            }
            // These three share one branch and map through toWorkspaceState.
            TeamLifecycleAccess.SUSPENDED,
            TeamLifecycleAccess.DEVICE_BLOCKED,
            TeamLifecycleAccess.ACCESS_REVOKED,
            -> {
                profiles.setWorkspaceState(workspaceId, toWorkspaceState(access))
                TeamCleanupOutcome.Locked(access)
            }
        }
    }

    private companion object
}
