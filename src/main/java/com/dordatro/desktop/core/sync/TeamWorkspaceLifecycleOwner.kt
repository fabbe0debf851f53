package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TeamWorkspaceLifecycleOwner(
    private val identitySession: IdentitySessionProvider,
    private val deviceId: () -> DeviceId,
    private val endpoint: TeamWorkspaceLifecycleEndpoint,
    private val controlSessionFor: (TeamSessionBinding) -> TeamControlSession,
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val mutationGate: WorkspaceMutationGate,
    private val runtime: TeamWorkspaceRuntime,
    private val clock: Clock,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AutoCloseable {
    /**
     * One mutex per workspace, so recovery for a workspace runs one at a time while different
     * workspaces stay independent.
     */
    private val locks = ConcurrentHashMap<WorkspaceId, Mutex>()
    private var monitorJob: Job? = null

    /**
     * Every stored team workspace starts out suspended, so nothing can change it before its
     * lifecycle record has been checked.
     */
    init {
        profiles.all().forEach { profile ->
            mutationGate.registerTeam(profile.workspaceId)
            mutationGate.update(profile.workspaceId, TeamLifecycleAccess.SUSPENDED)
        }
    }

    /**
     * Workspaces with nothing to resume map to null and are left out of the result, so an empty
     * list means no purge was resumed.
     */
    suspend fun recoverPendingPurges(): List<TeamCleanupOutcome> =
        profiles.all().mapNotNull { profile ->
            lock(profile.workspaceId).withLock {
                val record = try {
                    lifecycleStore.find(profile.workspaceId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lockUnavailable(profile.workspaceId)
                    // A failed read resumes no purge and reports the workspace as suspended.
                    return@mapNotNull TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
                }
                // Only removed workspaces with a purge still in progress are resumed; a missing
                // record, NONE or COMPLETE is skipped.
                if (
                    record?.access != TeamLifecycleAccess.REMOVED ||
                    record.purgePhase in setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
                ) return@mapNotNull null
                resumePurge(record)
            }
        }

    private companion object {
        const val MONITOR_INTERVAL_MILLIS = 30_000L
    }
}
