package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class TeamWorkspaceLifecycleOwner(
    private val authority: SessionAuthority,
    private val convexTeams: TeamConvexGateway,
    private val memberships: TeamWorkspaceMembershipStore,
    private val projections: TeamWorkspaceLifecycleProjectionStore,
    private val filesystem: WorkspaceFilesystemTransaction,
    private val outbox: TeamWorkspaceLifecycleOutbox,
    private val tombstones: WorkspacePurgeTombstoneStore,
    private val publicDocs: DocsWorkspacePort,
    private val publicDocsConsumersDrained: DocsConsumersDrainedWitness,
    private val publicDocsAbsence: DocsAuthoritativeAbsenceEvidence,
    private val desktop: DesktopLocalWorkspacePort,
    private val desktopConsumersDrained: DesktopConsumersDrainedWitness,
    private val desktopAbsence: DesktopAuthoritativeAbsenceEvidence,
    private val preferences: TeamWorkspacePreferenceStore,
    private val clock: Clock = Clock.System,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * computeIfAbsent on a ConcurrentHashMap is atomic, so two callers racing on the same
     * workspace get the same Mutex instead of two separate ones.
     */
    private val locks = ConcurrentHashMap<WorkspaceId, Mutex>()
    private val compensationLogsTruncated = AtomicBoolean(false)
    private val compensationDrainRequested = AtomicBoolean(false)

    // One mutex per workspace, created on first use.
    private fun lock(workspaceId: WorkspaceId): Mutex = locks.computeIfAbsent(workspaceId) { Mutex() }

    /**
     * A null access, and any value not listed above, falls back to SUSPENDED, so a missing or
     * unrecognised access level never maps to ACTIVE. REMOVED is folded into ACCESS_REVOKED.
     */
    private fun TeamLifecycleAccess?.toWorkspaceState(): TeamWorkspaceState = when (this) {
        TeamLifecycleAccess.ACTIVE -> TeamWorkspaceState.ACTIVE
        TeamLifecycleAccess.BILLING_SUSPENDED -> TeamWorkspaceState.BILLING_SUSPENDED
        TeamLifecycleAccess.ACCESS_REVOKED, TeamLifecycleAccess.REMOVED -> TeamWorkspaceState.ACCESS_REVOKED
        TeamLifecycleAccess.DEVICE_BLOCKED -> TeamWorkspaceState.DEVICE_BLOCKED
        else -> TeamWorkspaceState.SUSPENDED
    }

    /**
     * Only Found carries projection rows. Offline and ReauthenticationRequired carry none.
     */
    private sealed interface Discovery {
        data class Found(val rows: List<TeamWorkspaceLifecycleProjection>) : Discovery

        data object Offline : Discovery

        data object ReauthenticationRequired : Discovery
    }

    private companion object
}
