/*
 * Repairs sync by refreshing peers, with failures tolerated, then reviving outbox rows in
 * TERMINAL_FAILURE status and triggering one sync pass through the coordinator. The revive and a
 * baseline count of DELIVERED rows run together inside the write lock, on the IO dispatcher. The
 * DELIVERED count is taken again after the pass, and the difference gives the number sent. The
 * coordinator's state read after the pass supplies the parked counts, activity and settle time for
 * the log and the returned Report.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Revives the terminal-failure outbox rows and runs one sync pass now, reporting
 * how many rows were delivered and what is still parked.
 */
class RepairSyncUseCase(
    private val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val peerRefresher: PeerRefreshPort?,
    private val coordinator: SyncCoordinator,
    private val logger: Logger,
) {
    data class Report(
        val finished: Boolean,
        val sent: Long,
        val parkedChatChanges: Long,
        val parkedDocuments: Long,
        val settledAt: Instant?,
    )

    suspend fun repair(): Report {
        try {
            peerRefresher?.refresh()
        } catch (e: SyncException) {
            // Repair continues even if the peer refresh fails.
            logger.warn("sync_repair_peer_refresh_failed", "code" to e.code.name)
        }
        val (revived, deliveredBefore) =
            writeLock.withWriteLock {
                withContext(ioDispatcher) {
                    database.workspaceSyncQueries.run {
                        // Counted before the revive runs; this is the number logged as revived.
                        val terminal = countOutboxByStatus("TERMINAL_FAILURE").executeAsOne()
                        reviveTerminalOutbox()
                        terminal to countOutboxByStatus("DELIVERED").executeAsOne()
                    }
                }
            }
        coordinator.syncNow()
        /**
         * Read once, right after syncNow returns, so finished is true only if the coordinator is
         * IDLE at that instant.
         */
        val after: SyncState = coordinator.observeState().value
        val deliveredAfter =
            withContext(ioDispatcher) {
                database.workspaceSyncQueries.countOutboxByStatus("DELIVERED").executeAsOne()
            }
        /**
         * With 10 delivered before and 14 after, sent is 4; a drop from 10 to 8 gives 0 instead of
         * -2.
         */
        val sent = (deliveredAfter - deliveredBefore).coerceAtLeast(0)
        logger.info(
            "sync_repair_finished",
            *buildList {
                add("revived" to revived)
                add("sent" to sent)
                add("parked" to after.parked)
                add("activity" to after.activity.name)
                // The error code is logged only when the state carries a lastError.
                after.lastError?.let { add("code" to it.name) }
            }.toTypedArray(),
        )
        return Report(
            finished = after.activity == SyncActivity.IDLE,
            sent = sent,
            parkedChatChanges = after.parkedChatChanges,
            parkedDocuments = after.parkedDocuments,
            settledAt = after.lastSettledAt,
        )
    }
}
