package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamOutboxDisposition
import com.dordatro.desktop.core.domain.team.TeamPurgePhase
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.logging.Logger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class TeamWorkspaceLifecycleOwner(
    private val lifecycleStore: GlobalTeamLifecycleStore,
    private val paths: AppPaths,
    private val runtimeScope: CoroutineScope,
    private val authorization: TeamAuthorizationGate,
    private val mutationGate: WorkspaceMutationGate,
    private val eventBus: EventBus,
    private val teamRekey: TeamRekeyOrchestrator?,
    private val factories: TeamWorkspaceRuntimeFactories,
    private val database: DordatroDatabase,
    private val logger: Logger,
    private val databaseOperationGate: DatabaseOperationGate,
    private val locks: WorkspaceOwnerLocks,
    runtimeFactory: ((UUID, SyncFailureQueue) -> WorkspaceRuntime)? = null,
) : AutoCloseable {

    private val runtime = TeamWorkspaceRuntime(
        lifecycleStore = lifecycleStore,
        paths = paths,
        runtimeScope = runtimeScope,
        authorization = authorization,
        mutationGate = mutationGate,
        eventBus = eventBus,
        teamRekey = teamRekey,
        factories = factories,
        database = database,
        logger = logger,
        databaseOperationGate = databaseOperationGate,
        locks = locks,
        runtimeFactory = runtimeFactory,
    )

    /**
     * Advances a removed workspace through its remaining purge phases, re-reading the stored
     * record after each step. On failure the error is recorded and a retry is requested.
     */
    private suspend fun resumePurge(start: TeamWorkspaceLifecycleRecord): TeamCleanupOutcome {
        // Only a REMOVED record with a purge already started and not finished can be resumed;
        // anything else returns RetryRequired with PURGE_STATE_INVALID and touches nothing.
        if (start.access != TeamLifecycleAccess.REMOVED || start.purgePhase in
            setOf(TeamPurgePhase.NONE, TeamPurgePhase.COMPLETE)
        ) return TeamCleanupOutcome.RetryRequired(
            start.purgePhase,
            "PURGE_STATE_INVALID",
        )
        val workspaceId = start.workspaceId
        // The gate is set to REMOVED before any step, so a purge resumed after a restart still
        // blocks mutations.
        mutationGate.update(workspaceId, TeamLifecycleAccess.REMOVED)
        var record = start
        return try {
            // Each phase runs only if the freshly re-read record is in it, so a resumed purge
            // skips phases already persisted as done.
            if (record.purgePhase == TeamPurgePhase.REQUESTED) {
                runtime.awaitMutationBarrier(workspaceId) { mutationGate.freeze(workspaceId) }
                runtime.stopAndJoin(workspaceId)
                runtime.invalidateAndEvict(workspaceId)
                // The pending outbox count is taken before the database is closed and is kept,
                // unchanged, through every later phase.
                val pending = runtime.countPendingOutbox(workspaceId)
                runtime.closeDatabase(workspaceId)
                lifecycleStore.advancePurge(
                    workspaceId,
                    TeamPurgePhase.REQUESTED,
                    TeamPurgePhase.CLOSED,
                    pending,
                    TeamOutboxDisposition.REJECTED_REMOVED,
                )
                // If the record has vanished, requireNotNull throws, and the catch reports it as a
                // retry.
                record = requireNotNull(lifecycleStore.find(workspaceId))
            }
            if (record.purgePhase == TeamPurgePhase.CLOSED) {
                // Key material is deleted before the database files, so the key is gone even if
                // file deletion later fails.
                runtime.deleteTeamKeyMaterial(workspaceId, record.organizationId)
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
                // The last step only changes the outbox disposition to DESTROYED; no files are
                // touched.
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
            // The retry phase is the last one persisted, or the last record read if the store no
            // longer has it.
            val retry = lifecycleStore.find(workspaceId) ?: record
            // Anonymous exception classes have no simple name, so PURGE_FAILED is used.
            val code = e::class.simpleName ?: "PURGE_FAILED"
            // A failure to store the error must not replace the RetryRequired outcome.
            runCatching { lifecycleStore.recordPurgeError(workspaceId, retry.purgePhase, code) }
            logger.warn(
                "team_workspace_purge_retry_required",
                "phase" to retry.purgePhase.name,
                "code" to code,
            )
            TeamCleanupOutcome.RetryRequired(retry.purgePhase, code)
        }
    }

    private companion object
}
