package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.SyncStartOver
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * **Start sync over** — the desktop side of the turn-sync-on recovery. The sync worker is
 * stopped, the server is asked to start sync over for this desktop, this desktop's own
 * abandoned log is cleared under the database write lock, and then turn sync on runs the
 * normal way through [EnablePersonalSyncUseCase].
 *
 * Ordering is deliberate: the destructive server commit comes first, the local log is
 * cleared next, and only then does enable run. A failure before the server commit is
 * reported as [Outcome.RefusedBeforeChange]; a failure after it as [Outcome.FailedAfterChange].
 */
class StartSyncOverUseCase(
    private val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val registrar: PersonalDeviceRegistrar,
    private val enablePersonalSync: EnablePersonalSyncUseCase,
    private val coordinator: SyncCoordinator,
    private val logger: Logger,
) {
    /**
     * Public entry. Logs nothing about device names — only the server-reported removal and
     * cancelled-join counts and, on failure, the cause's class name.
     */
    suspend fun startOver(
        deviceDisplayName: String,
        recoveryAcknowledged: Boolean,
        onProgress: (EnablePersonalSyncStep) -> Unit = {},
    ): Outcome {
        // Both require checks throw IllegalArgumentException to the caller before the running flag
        // is taken, so they never become an Outcome.
        require(deviceDisplayName.isNotBlank()) { "device display name is required" }
        require(recoveryAcknowledged) { "the start-over acknowledgement is required" }
        // Only one start-over may run at a time; a second concurrent call is refused before it
        // does anything. This check sits outside the catch-to-Outcome handling below.
        check(running.compareAndSet(false, true)) { "a start-over is already running" }
        // The try starts only after the flag is won, so a refused second call never clears the
        // flag held by the running one. The finally releases it on every exit, including uncaught
        // exceptions.
        try {
            val outcome =
                try {
                    // Stop the worker first, before anything is changed on the server.
                    coordinator.stop()
                    onProgress(EnablePersonalSyncStep.REMOVING_OLD_DEVICES)
                    // afterServer maps its own SyncException, AccountException and
                    // IllegalStateException to FailedAfterChange, so the catches below only see
                    // failures from stop() or startSyncOver().
                    afterServer(registrar.startSyncOver(deviceDisplayName), deviceDisplayName, recoveryAcknowledged, onProgress)
                } catch (error: SyncException) {
                    refused(error)
                } catch (error: AccountException) {
                    refused(error)
                } catch (error: IllegalStateException) {
                    refused(error)
                }
            return outcome
        } finally {
            running.set(false)
        }
    }

    /**
     * Runs only once startSyncOver has returned, so every failure handled here happens after the
     * server commit.
     */
    private suspend fun afterServer(
        server: SyncStartOver,
        displayName: String,
        acknowledged: Boolean,
        onProgress: (EnablePersonalSyncStep) -> Unit,
    ): Outcome {
        logger.info("sync_start_over_committed", "removed" to server.removedDeviceIds.size, "cancelledJoins" to server.cancelledJoinDeviceIds.size)
        return try {
            // The server side is committed; clear this desktop's own abandoned log before enabling.
            clearAbandonedLog()
            // Done is built only if enable returns; the removed count comes from the server
            // response, not from enable.
            Outcome.Done(
                removedDevices = server.removedDeviceIds.size,
                enabled = enablePersonalSync.enable(displayName, acknowledged, onProgress),
            )
        } catch (error: SyncException) {
            failedAfter(error)
        } catch (error: AccountException) {
            failedAfter(error)
        } catch (error: IllegalStateException) {
            // A failure here is distinct from a server refusal: the server-side start-over has
            // already been committed, so it is reported as a failure after the change.
            failedAfter(error)
        }
    }

    private fun refused(cause: Exception): Outcome {
        // Cause class only — an exception message may carry implementation details; nothing
        // user-origin is ever logged here.
        logger.warn("sync_start_over_refused", "cause" to cause.javaClass.simpleName)
        return Outcome.RefusedBeforeChange(cause)
    }

    private fun failedAfter(cause: Exception): Outcome {
        logger.warn("sync_start_over_enable_failed", "cause" to cause.javaClass.simpleName)
        return Outcome.FailedAfterChange(cause)
    }

    private suspend fun clearAbandonedLog() {
        // The lock is taken before switching to the IO dispatcher, and the transaction runs while
        // it is held.
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // Drop every pending envelope and reset the sync cursor in one transaction.
                database.transaction {
                    database.workspaceSyncQueries.deleteAllPendingEnvelopes()
                    database.workspaceSyncQueries.upsertCursor(0L)
                }
            }
        }
        // Logged only after the transaction has completed and the lock has been released.
        logger.info("sync_start_over_log_cleared")
    }

    sealed interface Outcome {
        /** Started over on the server, local log cleared, personal sync enabled. */
        data class Done(val removedDevices: Int, val enabled: EnablePersonalSyncUseCase.Result) : Outcome

        /** Failed before the server-side start-over was committed. */
        data class RefusedBeforeChange(val cause: Exception) : Outcome

        /**
         * The server-side start-over was ALREADY committed, but clearing the local log or
         * turning sync on then failed. Deliberately a distinct outcome from a refusal: a UI must
         * never claim that nothing was removed.
         */
        data class FailedAfterChange(val cause: Exception) : Outcome
    }

    /**
     * The guard is per instance; it only serialises calls on this StartSyncOverUseCase object.
     */
    private val running = AtomicBoolean(false)
}
