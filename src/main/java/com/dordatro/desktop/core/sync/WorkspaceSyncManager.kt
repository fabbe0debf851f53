package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.sync.SyncProfileDirectory
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncState
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps one running SyncCoordinator per workspace that is globally allowed, has an active profile
 * and passes the eligibility check.
 */
class WorkspaceSyncManager(
    private val profileDirectory: SyncProfileDirectory,
    private val coordinatorFor: (WorkspaceId) -> SyncCoordinator,
    private val logger: Logger,
    private val isGloballyActive: () -> Boolean = { true },
    // A per-workspace sync-eligibility predicate, applied ON TOP of the global `isGloballyActive`.
    private val isWorkspaceAllowed: (WorkspaceId) -> Boolean = { true },
) {
    private val mutex = Mutex()
    // Holds only coordinators whose start() succeeded; every write happens under `mutex`.
    // Insertion order means stopAll() stops them in the order they were started.
    private val running = LinkedHashMap<WorkspaceId, SyncCoordinator>()

    suspend fun reconcile() {
        mutex.withLock {
            // A workspace syncs only when the global latch is on, it has an ACTIVE sync profile AND it is eligible.
            val desired =
                if (isGloballyActive()) {
                    profileDirectory
                        .listActiveProfiles()
                        .map { it.workspaceId }
                        .filter { ws -> runCatching { isWorkspaceAllowed(ws) }
                            .onFailure { logger.warn("sync_manager_eligibility_failed", "workspace" to ws) }
                            // Fail closed: an eligibility probe that throws must NOT start the workspace or abort
                            // reconcile() before it has stopped revoked coordinators. A throwing guard is treated as
                            // "not allowed".
                            .getOrDefault(false) }
                        .toSet()
                } else {
                    // With the global latch off, every running coordinator is stopped.
                    emptySet()
                }

            // Stop coordinators whose workspace is no longer eligible.
            for (removed in running.keys.toSet() - desired) {
                val coordinator = running.remove(removed) ?: continue
                // A failing stop of one workspace's coordinator must not abort the whole reconcile before the start
                // pass, else every other eligible workspace is never started.
                runCatching { coordinator.stop() }
                    .onFailure { logger.warn("sync_manager_stop_failed", "workspace" to removed) }
                // The coordinator was removed above even if stop() threw, so a failed stop is
                // never retried.
                logger.info("sync_manager_workspace_stopped", "workspace" to removed)
            }

            // Start coordinators for newly-eligible workspaces.
            for (started in desired - running.keys) {
                // A coordinator that cannot be built must be contained to that workspace, not skip every other
                // workspace not yet started.
                val coordinator = runCatching { coordinatorFor(started) }
                    .onFailure { logger.warn("sync_manager_build_failed", "workspace" to started) }
                    .getOrNull() ?: continue
                // A start() that throws is contained too; the coordinator is not registered, so a later
                // reconcile() retries the start.
                val isStarted = runCatching { coordinator.start() }
                    .onFailure { logger.warn("sync_manager_start_failed", "workspace" to started) }
                    .isSuccess
                if (isStarted) {
                    running[started] = coordinator
                    logger.info("sync_manager_workspace_started", "workspace" to started)
                }
            }
        }
    }

    suspend fun syncNow(workspaceId: WorkspaceId) {
        // Only the lookup holds the lock; syncNow() runs after it is released, so a long sync does
        // not hold up reconcile() or stop(). Returns quietly when the workspace is not running.
        val coordinator = mutex.withLock { running[workspaceId] } ?: return
        coordinator.syncNow()
    }

    suspend fun stop(workspaceId: WorkspaceId) {
        // The entry leaves the registry before stop() runs, so a later reconcile() starts a fresh
        // coordinator if the workspace is still eligible.
        val coordinator = mutex.withLock { running.remove(workspaceId) } ?: return
        // A throwing stop() is contained (it is logged).
        runCatching { coordinator.stop() }
            .onFailure { logger.warn("sync_manager_stop_failed", "workspace" to workspaceId) }
        logger.info("sync_manager_workspace_stopped", "workspace" to workspaceId)
    }

    // Null when the workspace has no running coordinator.
    fun observeState(workspaceId: WorkspaceId): StateFlow<SyncState>? = running[workspaceId]?.observeState()

    // Returns a copy, so later reconciles do not change the caller's set.
    suspend fun runningWorkspaces(): Set<WorkspaceId> = mutex.withLock { running.keys.toSet() }

    // A graceful stop of every running coordinator. One coordinator throwing must not abort the rest, nor leave
    // `running` populated, so each stop is contained and the registry is cleared unconditionally.
    suspend fun stopAll() {
        mutex.withLock {
            for (coordinator in running.values) {
                runCatching { coordinator.stop() }
                    .onFailure { logger.warn("sync_manager_stop_failed") }
            }
            running.clear()
        }
    }
}
