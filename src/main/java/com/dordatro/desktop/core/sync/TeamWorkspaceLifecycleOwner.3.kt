package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles the locally known team workspaces with the discovered lifecycle projections
 * and controls the background monitor.
 */
class TeamWorkspaceLifecycleOwner(
    private val profiles: GlobalTeamProfileStore,
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val mutationGate: WorkspaceMutationGate,
    private val remoteClient: TeamWorkspaceLifecycleClient? = null,
    private val purgeCoordinator: TeamWorkspacePurgeCoordinator? = null,
    private val logger: Logger = NoopLogger,
) : AutoCloseable {
    private var monitorJob: Job? = null

    /**
     * Reads the profile list before purge recovery runs, so every later step works from that one
     * snapshot.
     */
    suspend fun reconcileKnown(): List<TeamCleanupOutcome> {
        val knownProfiles = profiles.all()
        recoverPendingPurges()
        // Every known workspace is registered with the gate before discovery, including ones that
        // end up unmatched or locked.
        knownProfiles.forEach { mutationGate.registerTeam(it.workspaceId) }
        return when (val discovery = discover()) {
            is Discovery.Found -> {
                val matchedWorkspaces = mutableSetOf<WorkspaceId>()
                discovery.rows.map { row ->
                    val profile = knownProfiles
                        .filter { candidate ->
                            candidate.organizationId == row.organizationId &&
                                candidate.syncSpaceId != null &&
                                candidate.syncSpaceId == row.syncSpaceId &&
                                candidate.principalId == row.principalId
                        }
                        .let { candidates ->
                            if (TeamLifecycleAccess.from(row) == TeamLifecycleAccess.REMOVED) {
                                // A REMOVED row prefers a profile already marked removed and
                                // otherwise falls back to any matching profile.
                                candidates.firstOrNull { it.effectiveState == EffectiveTeamState.REMOVED } ?: candidates.firstOrNull()
                            } else {
                                // A non-removed row only matches a profile that is not removed;
                                // with no match the row yields no outcome.
                                candidates.firstOrNull { it.effectiveState != EffectiveTeamState.REMOVED }
                            }
                        }
                        ?: return@map null
                    // Recorded before applying, so a workspace whose apply fails is not locked a
                    // second time as missing.
                    matchedWorkspaces += profile.workspaceId
                    lock(profile.workspaceId).withLock {
                        try {
                            applyProjection(profile.workspaceId, row)
                        } catch (exception: CancellationException) {
                            // Cancellation is rethrown so it never turns into a Locked outcome.
                            throw exception
                        } catch (exception: Exception) {
                            lockUnavailable(profile.workspaceId)
                            // A failure to apply the projection locks the workspace and fails closed.
                            logger.warn("team_lifecycle_projection_apply_failed", "code" to exception::class.simpleName)
                            TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
                        }
                    }
                }.filterNotNull().also {
                    // Known workspaces missing from discovery are locked unless their purge already completed.
                    knownProfiles
                        .filter { it.workspaceId !in matchedWorkspaces }
                        .forEach { missingProfile ->
                            lock(missingProfile.workspaceId).withLock {
                                // A failed store read counts as an incomplete purge, so the
                                // workspace is locked.
                                val interruptedPurgeComplete = try {
                                    lifecycleStore.find(missingProfile.workspaceId)?.purgePhase == TeamPurgePhase.COMPLETE
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    false
                                }
                                if (!interruptedPurgeComplete) {
                                    lockUnavailable(missingProfile.workspaceId)
                                }
                            }
                        }
                }
            }
            Discovery.Offline -> knownProfiles.map { profile ->
                lock(profile.workspaceId).withLock {
                    try {
                        TeamCleanupOutcome.Offline(pauseOffline(profile.workspaceId))
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        // Fail closed when pausing the workspace offline fails.
                        TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
                    }
                }
            }
            Discovery.ReauthenticationRequired -> {
                knownProfiles.forEach { profile -> lock(profile.workspaceId).withLock { lockUnavailable(profile.workspaceId) } }
                // Yields one outcome however many workspaces were locked, even when there are
                // none.
                listOf(TeamCleanupOutcome.ReauthenticationRequired)
            }
        }
    }

    /**
     * The first reconcile runs only after one full interval.
     */
    fun startMonitoring(scope: CoroutineScope, intervalMillis: Long = 30_000) {
        require(intervalMillis > 0)
        // A second call while a monitor is running does nothing.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            while (true) {
                delay(intervalMillis)
                // runCatching also catches cancellation, so the isActive check below is what ends
                // the loop.
                runCatching { reconcileKnown() }
                if (!currentCoroutineContext().isActive) break
            }
        }
    }

    /**
     * Cancels without waiting, so a reconcile already in progress may still be finishing.
     */
    override fun close() {
        monitorJob?.cancel()
        monitorJob = null
    }

    private companion object
}
