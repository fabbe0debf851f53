/*
 * Keeps each local team workspace's access in step with the server's lifecycle projection, and
 * carries removed workspaces through a purge that can resume after a failure. Every entry point
 * except recoverPendingPurges asks discover for the server rows and matches them to stored
 * profiles by organization, sync space and principal. That covers reconcileBeforeOpen,
 * reconcileKnown, the periodic monitor and leave. A matched row goes to applyProjection, which
 * writes a lifecycle record, sets the mutation gate and the profile state, and, for a removed
 * workspace, runs resumePurge through the purge phases kept in the lifecycle store. Work on one
 * workspace is serialized by its own Mutex, and because a Mutex is not reentrant, helpers called
 * while the lock is held never take it again. When discovery fails or no row matches, the
 * workspace is shut down; when offline, only sync is paused.
 */
package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.ProviderCleanupStatus
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLeaveChoice
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLifecycleErrorCode
import com.dordatro.desktop.core.domain.team.TeamLifecycleException
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TeamWorkspaceLifecycleOwner(
    private val identitySession: IdentitySessionProvider,
    private val deviceId: () -> DeviceId?,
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
     * Entries are never removed, so the map keeps one Mutex for every workspace id ever passed to
     * lock(). The public methods take a workspace's Mutex before they change its gate, profile
     * state, runtime or lifecycle record.
     */
    private val locks = ConcurrentHashMap<WorkspaceId, Mutex>()
    /**
     * Set by startMonitoring and cleared by close; while the job is still active, startMonitoring
     * does nothing.
     */
    private var monitorJob: Job? = null

    /**
     * At construction, each stored team workspace is registered with the gate and held at
     * SUSPENDED, so no mutation is allowed until a reconcile or purge sets its real access.
     */
    init {
        profiles.all().forEach { profile ->
            mutationGate.registerTeam(profile.workspaceId)
            mutationGate.update(profile.workspaceId, TeamLifecycleAccess.SUSPENDED)
        }
    }

    /**
     * Returns one outcome for each workspace whose record is REMOVED with a purge in progress, or
     * whose record could not be read; workspaces with nothing to resume add nothing to the list.
     */
    suspend fun recoverPendingPurges(): List<TeamCleanupOutcome> =
        profiles.all().mapNotNull { profile ->
            lock(profile.workspaceId).withLock {
                // A store read failure locks that workspace and yields Locked(SUSPENDED) instead
                // of aborting the pass; cancellation is rethrown so the coroutine can still stop.
                val record = try {
                    lifecycleStore.find(profile.workspaceId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    lockUnavailable(profile.workspaceId)
                    return@mapNotNull TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
                }
                // A missing record is skipped, since its null access is not REMOVED, and so is a
                // removed one at NONE or COMPLETE. For example, a record at REMOVED and CLOSED
                // passes this check and resumes at key deletion.
                if (
                    record?.access != TeamLifecycleAccess.REMOVED ||
                    record.purgePhase in setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
                ) return@mapNotNull null
                // resumePurge does not take the lock itself, which is why it is called inside
                // withLock here.
                resumePurge(record)
            }
        }

    // Under the per-workspace lock: resumes an unfinished purge, otherwise matches the
    // workspace profile against the discovered projections and turns that into an outcome.
    suspend fun reconcileBeforeOpen(workspaceId: WorkspaceId): TeamCleanupOutcome = lock(workspaceId).withLock {
        // Unlike recoverPendingPurges, a store failure here locks the workspace and then rethrows,
        // so the caller sees the error with the workspace already closed.
        val known = try {
            lifecycleStore.find(workspaceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            lockUnavailable(workspaceId)
            throw error
        }
        // An interrupted purge takes priority over discovery: the purge is finished without asking
        // the server.
        if (known != null && known.access == TeamLifecycleAccess.REMOVED &&
            known.purgePhase !in setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
        ) return resumePurge(known)
        // A workspace without a stored profile is reported as Locked(SUSPENDED) without touching
        // the gate or the runtime.
        val profile = profiles.find(workspaceId)
            ?: return TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        when (val discovery = discover()) {
            is Discovery.Found -> {
                // All three of organization, sync space and principal must match, and the first
                // matching row is used.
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
            // pauseOffline keeps a stored ACTIVE or BILLING_SUSPENDED access with sync off, and
            // that access is reported in the outcome.
            Discovery.Offline -> TeamCleanupOutcome.Offline(pauseOffline(workspaceId))
            Discovery.ReauthenticationRequired -> {
                lockUnavailable(workspaceId)
                TeamCleanupOutcome.ReauthenticationRequired
            }
        }
    }

    /**
     * Profiles are read before pending purges are resumed, and the outcomes of that recovery are
     * not part of the returned list.
     */
    suspend fun reconcileKnown(): List<TeamCleanupOutcome> {
        val knownProfiles = profiles.all()
        recoverPendingPurges()
        // Registration is repeated on each pass so profiles added since construction are known to
        // the gate before any update for them.
        knownProfiles.forEach { mutationGate.registerTeam(it.workspaceId) }
        return when (val discovery = discover()) {
            is Discovery.Found -> {
                // Holds every workspace that some row matched, whether or not applying that row
                // then succeeded, so a failed apply is not also treated as missing.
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
                                // Several profiles can share one organization, sync space and
                                // principal. A REMOVED row prefers a profile already marked
                                // REMOVED and otherwise takes the first candidate. Any other row
                                // only goes to a profile not yet removed, so it never revives a
                                // removed workspace. With no usable candidate, the row yields no
                                // outcome.
                                candidates.firstOrNull { it.effectiveState == EffectiveTeamState.REMOVED } ?: candidates.firstOrNull()
                            } else {
                                candidates.firstOrNull { it.effectiveState != EffectiveTeamState.REMOVED }
                            }
                        }
                        ?: return@map null
                    matchedWorkspaces += profile.workspaceId
                    // The lock is taken and released per row, not held for the whole pass.
                    lock(profile.workspaceId).withLock {
                        try {
                            applyProjection(profile.workspaceId, row)
                        } catch (exception: CancellationException) {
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
                                // A missing workspace whose purge reached COMPLETE is left alone;
                                // if its record cannot be read, it counts as not complete and is
                                // locked.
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
            // Offline gives one outcome per known profile. A failure inside pauseOffline, which
            // has already locked that workspace, becomes Locked(SUSPENDED) for that workspace
            // only.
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
                // Every known workspace is locked, but the caller gets a single
                // ReauthenticationRequired rather than one per workspace.
                knownProfiles.forEach { profile -> lock(profile.workspaceId).withLock { lockUnavailable(profile.workspaceId) } }
                listOf(TeamCleanupOutcome.ReauthenticationRequired)
            }
        }
    }

    /**
     * The first reconcileKnown runs only after one full interval, and intervalMillis must be
     * positive.
     */
    fun startMonitoring(scope: CoroutineScope, intervalMillis: Long = MONITOR_INTERVAL_MILLIS) {
        require(intervalMillis > 0)
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            while (true) {
                delay(intervalMillis)
                // runCatching catches every Throwable, so one failed pass does not end the loop.
                // The loop stops when delay throws after cancellation, or at the isActive check if
                // cancellation arrives during a pass.
                runCatching { reconcileKnown() }
                if (!currentCoroutineContext().isActive) break
            }
        }
    }

    /**
     * Stops only the monitor; workspace gates, runtimes and databases are left as they are.
     */
    override fun close() {
        monitorJob?.cancel()
        monitorJob = null
    }

    // Leaves the team workspace under its lock: discovers the team state, resolves pending
    // outbox changes according to the choice, stops the runtime and asks the endpoint to leave.
    suspend fun leave(workspaceId: WorkspaceId, choice: TeamLeaveChoice?): TeamCleanupOutcome = lock(workspaceId).withLock {
        // A missing profile or sync space id returns Locked(SUSPENDED) without changing anything.
        val profile = profiles.find(workspaceId) ?: return@withLock TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        val syncSpaceId = profile.syncSpaceId ?: return@withLock TeamCleanupOutcome.Locked(TeamLifecycleAccess.SUSPENDED)
        when (val discovery = discover()) {
            // Offline and reauthentication are handled the same way as in reconcileBeforeOpen, and
            // no leave is attempted.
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
                // A workspace that is not ACTIVE on the server is not left; the projection is
                // applied and its outcome is returned instead.
                if (TeamLifecycleAccess.from(projection) != TeamLifecycleAccess.ACTIVE) {
                    return@withLock applyProjection(workspaceId, projection)
                }
                // For an ACTIVE row, the projection is applied first so the record read below
                // holds the current membership version.
                applyProjection(workspaceId, projection)
            }
        }

        // The record exists because applyProjection just upserted it; its access is what gets
        // restored if the leave is abandoned.
        val previous = requireNotNull(lifecycleStore.find(workspaceId))
        // The gate is frozen inside the mutation barrier and the profile is set to LEAVING before
        // the outbox is counted.
        runtime.awaitMutationBarrier(workspaceId) { mutationGate.freeze(workspaceId) }
        profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.LEAVING)
        var pending = runtime.countPendingOutbox(workspaceId)
        // Example: 3 pending changes with no choice put the gate and profile back to the earlier
        // access and return OutboxChoiceRequired(3), so the caller can call leave again with a
        // choice.
        if (pending > 0L && choice == null) {
            mutationGate.restore(workspaceId, previous.access)
            profiles.setWorkspaceState(workspaceId, previous.access.toWorkspaceState())
            return@withLock TeamCleanupOutcome.OutboxChoiceRequired(pending)
        }
        // SYNC_CHANGES_FIRST opens the gate for draining, syncs, refreezes and recounts, and
        // anything left over aborts with OUTBOX_NOT_DRAINED. Any other non-null choice goes on
        // with the changes still pending.
        if (pending > 0L && choice == TeamLeaveChoice.SYNC_CHANGES_FIRST) {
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
        // The runtime is stopped before the server is asked, so nothing syncs while membership
        // changes.
        runtime.stopAndJoin(workspaceId)
        try {
            val binding = TeamSessionBinding(profile.organizationId, syncSpaceId, profile.principalId)
            // The control token comes from a session bound to this workspace's organization, sync
            // space and principal, not from the access token that discover uses.
            val control = controlSessionFor(binding).controlToken(binding)
            // The stored membership version is sent with the request; a CONFLICT error from the
            // endpoint is handled below as a retry.
            val result = endpoint.leave(control, previous.membershipVersion)
            // Membership fields and provider cleanup status come from the leave result, while
            // device authorization, entitlement and policy fields are carried over from the
            // previous record.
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
            // The try is the last expression of withLock, so this outcome is what leave returns; a
            // REMOVED projection continues straight into the purge.
            applyProjection(workspaceId, final)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // CONFLICT and REAUTHENTICATION_REQUIRED are treated as a leave that did not happen,
            // so the earlier access and state are restored and coordinators are reconciled before
            // a retry is requested. Any other error goes to leaveOutcomeUnknown.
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
            // The exception's class name becomes the retry code, with LEAVE_OUTCOME_UNKNOWN used
            // only when the class has no simple name.
            return@withLock leaveOutcomeUnknown(workspaceId, error::class.simpleName ?: "LEAVE_OUTCOME_UNKNOWN")
        }
    }

    // The leave result is unknown: revoke local access, stop the workspace and ask for a retry.
    private suspend fun leaveOutcomeUnknown(
        workspaceId: WorkspaceId,
        code: String,
    ): TeamCleanupOutcome {
        // The profile stays LEAVING instead of going back to the earlier state. The gate change
        // and the sync cut happen inside the barrier, before the runtime and database are shut
        // down.
        profiles.setWorkspaceState(workspaceId, TeamWorkspaceState.LEAVING)
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, TeamLifecycleAccess.ACCESS_REVOKED)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        runtime.stopAndJoin(workspaceId)
        runtime.invalidateAndEvict(workspaceId)
        runtime.closeDatabase(workspaceId)
        return TeamCleanupOutcome.RetryRequired(TeamPurgePhase.NONE, code)
    }

    /**
     * Gives Offline for a provider outage or NETWORK_UNAVAILABLE. A null token, a missing device
     * id, or any other auth or lifecycle error gives ReauthenticationRequired. Exceptions of any
     * other type are not caught and reach the caller.
     */
    private suspend fun discover(): Discovery {
        val token = try {
            identitySession.accessToken()
        } catch (exception: AuthException) {
            if (exception.code == AuthErrorCode.PROVIDER_UNAVAILABLE) return Discovery.Offline
            // NOT_AUTHENTICATED is logged at info level, and every other auth code at warn.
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
        } ?: return Discovery.ReauthenticationRequired
        // The device id supplier is called on ioDispatcher, not on the caller's dispatcher.
        val localDeviceId = withContext(ioDispatcher) { deviceId() }
        if (localDeviceId == null) {
            logger.warn("team_lifecycle_device_identity_missing")
            return Discovery.ReauthenticationRequired
        }
        return try {
            Discovery.Found(endpoint.lifecycle(token, localDeviceId))
        } catch (exception: TeamLifecycleException) {
            if (exception.code == TeamLifecycleErrorCode.NETWORK_UNAVAILABLE) {
                Discovery.Offline
            } else {
                logger.warn("team_lifecycle_discovery_failed", "code" to exception.code.name)
                Discovery.ReauthenticationRequired
            }
        }
    }

    // Persists the lifecycle record derived from the projection, updates the mutation gate and the
    // profile store, and continues a pending purge once the workspace has been removed.
    private suspend fun applyProjection(
        workspaceId: WorkspaceId,
        projection: TeamWorkspaceLifecycleProjection,
    ): TeamCleanupOutcome {
        val access = TeamLifecycleAccess.from(projection)
        // Any access other than ACTIVE closes the gate, and for most states the runtime, before
        // the new record is written, so a failure while writing still leaves the workspace denied.
        if (access != TeamLifecycleAccess.ACTIVE) {
            denyBeforePersistence(workspaceId, access)
        }
        val previous = lifecycleStore.find(workspaceId)
        val incoming = ProviderCleanupStatus.fromWire(projection.providerCleanupStatus)
        // An unknown incoming status keeps whatever status was recorded before.
        val status =
            if (incoming == ProviderCleanupStatus.UNKNOWN) {
                // With no previous record, UNKNOWN itself is stored.
                previous?.providerCleanupStatus ?: incoming
            } else {
                incoming
            }
        // Outbox count, outbox disposition and purge phase come from the previous record, or 0,
        // RETAINED and NONE for a new one; the timestamp comes from the injected clock.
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
            )
        // A REMOVED record goes through upsertRemovedAndRequestPurge, and the record is read back
        // below to find the purge phase the store left it in.
        if (access == TeamLifecycleAccess.REMOVED) {
            lifecycleStore.upsertRemovedAndRequestPurge(record)
        } else {
            lifecycleStore.upsert(record)
        }
        // The gate receives the new access only after the record is stored.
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
                // The record is re-read rather than reusing the local one, whose purge phase
                // predates the write. resumePurge answers RetryRequired with PURGE_STATE_INVALID
                // if the phase is still NONE.
                val persisted = requireNotNull(lifecycleStore.find(workspaceId))
                // A finished purge reports its recorded pending count; otherwise the purge
                // continues in this call under the caller's lock.
                if (persisted.purgePhase == TeamPurgePhase.COMPLETE) {
                    TeamCleanupOutcome.Purged(persisted.pendingOutboxCount)
                } else {
                    resumePurge(persisted)
                }
            }
            TeamLifecycleAccess.SUSPENDED,
            TeamLifecycleAccess.DEVICE_BLOCKED,
            TeamLifecycleAccess.ACCESS_REVOKED,
            -> {
                profiles.setWorkspaceState(workspaceId, access.toWorkspaceState())
                TeamCleanupOutcome.Locked(access)
            }
        }
    }

    /**
     * Denies mutations and remote sync inside the runtime's mutation barrier. For every state
     * except BILLING_SUSPENDED, it then stops the runtime, evicts it and closes the database.
     */
    private suspend fun denyBeforePersistence(
        workspaceId: WorkspaceId,
        access: TeamLifecycleAccess,
    ) {
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, access)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        // A billing suspension keeps the workspace loaded; only sync is blocked.
        if (access == TeamLifecycleAccess.BILLING_SUSPENDED) return
        runtime.stopAndJoin(workspaceId)
        runtime.invalidateAndEvict(workspaceId)
        runtime.closeDatabase(workspaceId)
    }

    /**
     * Fail-closed path: the profile is marked SUSPENDED, the gate is suspended and sync cut inside
     * the barrier, then the runtime is stopped and evicted and the database closed. Every caller
     * holds the workspace lock.
     */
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

    /**
     * Unlike lockUnavailable, this only stops the runtime and leaves it loaded with the database
     * open; sync is cut before the stop.
     */
    private suspend fun pauseOffline(workspaceId: WorkspaceId): TeamLifecycleAccess {
        mutationGate.setRemoteSyncAllowed(workspaceId, false)
        runtime.stopAndJoin(workspaceId)
        // Only ACTIVE and BILLING_SUSPENDED are kept while offline; anything else becomes SUSPENDED.
        val retained = try {
            // Example: a stored DEVICE_BLOCKED becomes SUSPENDED, and a workspace with no record
            // at all also gets SUSPENDED.
            lifecycleStore.find(workspaceId)?.access
                ?.takeIf { it == TeamLifecycleAccess.ACTIVE || it == TeamLifecycleAccess.BILLING_SUSPENDED }
                ?: TeamLifecycleAccess.SUSPENDED
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A store failure escalates to lockUnavailable and rethrows, so the caller gets the
            // error with the workspace fully closed.
            lockUnavailable(workspaceId)
            throw error
        }
        runtime.awaitMutationBarrier(workspaceId) {
            mutationGate.update(workspaceId, retained)
            mutationGate.setRemoteSyncAllowed(workspaceId, false)
        }
        return retained
    }

    /**
     * Advances a removed workspace through its remaining purge phases, re-reading the stored
     * record after each step. On failure the error is recorded and a retry is requested.
     */
    private suspend fun resumePurge(start: TeamWorkspaceLifecycleRecord): TeamCleanupOutcome {
        // Only a REMOVED record whose phase is past NONE and not COMPLETE can resume; anything
        // else returns its current phase with PURGE_STATE_INVALID and changes nothing.
        if (start.access != TeamLifecycleAccess.REMOVED || start.purgePhase in
            setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
        ) return TeamCleanupOutcome.RetryRequired(
            start.purgePhase,
            "PURGE_STATE_INVALID",
        )
        val workspaceId = start.workspaceId
        // The gate is set to REMOVED first, so the workspace stays closed whichever phase the
        // purge starts from.
        mutationGate.update(workspaceId, TeamLifecycleAccess.REMOVED)
        var record = start
        return try {
            // Each block runs only if the re-read record is at its phase, so a purge interrupted
            // after any step resumes with the next one. advancePurge receives both the expected
            // phase and the next one.
            if (record.purgePhase == TeamPurgePhase.REQUESTED) {
                runtime.awaitMutationBarrier(workspaceId) { mutationGate.freeze(workspaceId) }
                runtime.stopAndJoin(workspaceId)
                runtime.invalidateAndEvict(workspaceId)
                // Pending changes are counted before the database closes; that count is stored
                // with REJECTED_REMOVED and reported at the end by Purged.
                val pending = runtime.countPendingOutbox(workspaceId)
                runtime.closeDatabase(workspaceId)
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.REQUESTED,
                    TeamPurgePhase.CLOSED,
                    pending,
                    TeamOutboxDisposition.REJECTED_REMOVED,
                )
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            if (record.purgePhase == TeamPurgePhase.CLOSED) {
                // Key material is deleted before the database files, using the raw organization id
                // value.
                runtime.deleteTeamKeyMaterial(workspaceId, record.organizationId.value)
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.CLOSED,
                    TeamPurgePhase.WORKSPACE_KEY_DELETED,
                    record.pendingOutboxCount,
                    record.outboxDisposition,
                )
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            if (record.purgePhase == TeamPurgePhase.WORKSPACE_KEY_DELETED) {
                runtime.deleteDatabaseFiles(workspaceId)
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.WORKSPACE_KEY_DELETED,
                    TeamPurgePhase.DATABASE_DELETED,
                    record.pendingOutboxCount,
                    record.outboxDisposition,
                )
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            if (record.purgePhase == TeamPurgePhase.DATABASE_DELETED) {
                runtime.deleteWorkspaceFiles(workspaceId)
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.DATABASE_DELETED,
                    TeamPurgePhase.WORKSPACE_FILES_DELETED,
                    record.pendingOutboxCount,
                    record.outboxDisposition,
                )
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            if (record.purgePhase == TeamPurgePhase.WORKSPACE_FILES_DELETED) {
                // The last step deletes nothing itself; it marks the outbox DESTROYED and the
                // phase COMPLETE.
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.WORKSPACE_FILES_DELETED,
                    TeamPurgePhase.COMPLETE,
                    record.pendingOutboxCount,
                    TeamOutboxDisposition.DESTROYED,
                )
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            TeamCleanupOutcome.Purged(record.pendingOutboxCount)
        } catch (e: Exception) {
            // The phase is re-read so the recorded and reported phase is where the purge actually
            // stopped. For example, a failure in deleteDatabaseFiles leaves WORKSPACE_KEY_DELETED,
            // and the next call starts again at database deletion.
            val retry = lifecycleStore.find(workspaceId) ?: record
            val code = e::class.simpleName ?: "PURGE_FAILED"
            // Recording the error is best effort; a failure there does not replace the original
            // code in the returned outcome.
            runCatching { lifecycleStore.recordPurgeError(workspaceId, retry.purgePhase, code) }
            logger.warn(
                "team_workspace_purge_retry_required",
                "phase" to retry.purgePhase.name,
                "code" to code,
            )
            TeamCleanupOutcome.RetryRequired(retry.purgePhase, code)
        }
    }

    private val closed = AtomicBoolean(false)
    private val compensationLogsTruncated = AtomicBoolean(false)
    private val compensationDrainRequested = AtomicBoolean(false)

    // One mutex per workspace, created on first use.
    private fun lock(workspaceId: WorkspaceId): Mutex = locks.computeIfAbsent(workspaceId) { Mutex() }

    /**
     * The receiver is nullable: null, like SUSPENDED, maps to SUSPENDED, and REMOVED appears as
     * ACCESS_REVOKED.
     */
    private fun TeamLifecycleAccess?.toWorkspaceState(): TeamWorkspaceState = when (this) {
        TeamLifecycleAccess.ACTIVE -> TeamWorkspaceState.ACTIVE
        TeamLifecycleAccess.BILLING_SUSPENDED -> TeamWorkspaceState.BILLING_SUSPENDED
        TeamLifecycleAccess.ACCESS_REVOKED, TeamLifecycleAccess.REMOVED -> TeamWorkspaceState.ACCESS_REVOKED
        TeamLifecycleAccess.DEVICE_BLOCKED -> TeamWorkspaceState.DEVICE_BLOCKED
        else -> TeamWorkspaceState.SUSPENDED
    }

    /**
     * Result of discover: the server rows, Offline, or ReauthenticationRequired.
     */
    private sealed interface Discovery {
        data class Found(val rows: List<TeamWorkspaceLifecycleProjection>) : Discovery

        data object Offline : Discovery

        data object ReauthenticationRequired : Discovery
    }

    private companion object {
        /**
         * Default monitor interval of 30 seconds.
         */
        const val MONITOR_INTERVAL_MILLIS = 30_000L
    }
}
