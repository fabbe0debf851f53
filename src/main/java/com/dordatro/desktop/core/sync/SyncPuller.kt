package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.PulledEntryDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Bounded forward pull: a read-page/apply/advance cycle, repeated within one call until the
 * server reports no more entries.
 *
 * It is NOT self-scheduling: the caller decides when to call [pullOnce]. This class owns no
 * timer and no disable-on-failure policy. A failure surfaces the [SyncErrorCode] to the caller
 * so it can retry at its own cadence.
 *
 * The pull logs carry only the pull cursor, the page entry count/shape, and the error enum.
 */
class SyncPuller(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorSyncClient,
    private val applier: InboundSyncApplier,
    private val logger: Logger,
    private val peerRefresher: PeerRefreshPort? = null,
) {

    sealed interface Outcome {
        data object Idle : Outcome
        data class Pulled(val applied: Int, val deduped: Int, val pending: Int) : Outcome
        data class Blocked(val serverSeq: Long, val code: SyncErrorCode) : Outcome
        data class Failed(val code: SyncErrorCode) : Outcome
    }

    /**
     * Run bounded pull pages until the server reports no more entries. Only executes under
     * enabled sync; a disabled/absent profile is an idle no-op (never an error).
     */
    suspend fun pullOnce(): Outcome {
        val profile = withContext(ioDispatcher) {
            globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        }
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) {
            return Outcome.Idle
        }

        // Only SyncException becomes Failed; any other exception reaches the caller.
        try {
            // Refresh peer projections before any entries are applied.
            peerRefresher?.refresh()
            var totalApplied = 0
            var totalDeduped = 0
            var totalPending = 0
            while (true) {
                // The cursor is re-read on every page because advanceCursorTo moves it; a missing
                // row starts from 0.
                val after = withContext(ioDispatcher) {
                    database.workspaceSyncQueries.selectCursor().executeAsOneOrNull() ?: 0L
                }
                val capability = sessionProvider.capability()
                val page = client.pull(capability, after.toString(), 128)
                logger.info("sync_pull_page", "after" to after, "entries" to page.entries.size, "highWaterMark" to page.highWaterMark, "hasMore" to page.hasMore)
                if (page.entries.isNotEmpty()) {
                    // Only the first 60 entries are logged, which bounds the line length.
                    logger.info("sync_pull_entries", "list" to page.entries.take(PAGE_SHAPE_LIMIT).joinToString(" ") { it.shape() })
                }
                if (page.entries.isNotEmpty()) {
                    val outcome = applier.apply(page.entries)
                    totalApplied += outcome.applied
                    totalDeduped += outcome.deduped
                    totalPending += outcome.pending
                    val blocked = outcome.blocked
                    // A blocked entry ends the whole call at once: earlier totals are dropped and
                    // this page's high-water mark is not applied.
                    if (blocked != null) return Outcome.Blocked(blocked.serverSeq, blocked.code)
                }
                // A missing or non-numeric high-water mark leaves the cursor where the applier put
                // it.
                val hwm = page.highWaterMark?.toLongOrNull()
                if (hwm != null) applier.advanceCursorTo(hwm)
                // Without an explicit hasMore flag, a full page implies more entries may follow.
                val hasMore = page.hasMore ?: (page.entries.size >= 128)
                // Because && binds before ||, the loop ends when no more entries are expected, or
                // when a page came back empty without moving the high-water mark past the cursor.
                // The second case keeps a server that reports more entries but sends none from
                // looping forever.
                if (!hasMore || (hwm == null || hwm <= after) && page.entries.isEmpty()) break
            }
            // Idle if nothing was applied, deduped or pending, even if the cursor moved.
            return if (totalApplied + totalDeduped + totalPending == 0) Outcome.Idle
            else Outcome.Pulled(totalApplied, totalDeduped, totalPending)
        } catch (error: SyncException) {
            // Credential-bound rejection: invalidate the session provider so the next call
            // resolves a fresh token.
            if (isCredentialRefresh(error.code)) sessionProvider.invalidate()
            logger.warn("sync_pull_failed", "code" to error.code.name)
            return Outcome.Failed(error.code)
        }
    }

    private fun isCredentialRefresh(code: SyncErrorCode): Boolean = when (code) {
        SyncErrorCode.SYNC_CAPABILITY_EXPIRED,
        SyncErrorCode.SYNC_CAPABILITY_INVALID,
        SyncErrorCode.AUTHZ_VERSION_STALE,
        SyncErrorCode.TOKEN_EXPIRED,
        -> true
        else -> false
    }
}

/**
 * Shape-only rendering of a pulled entry.
 *
 * Built from the server sequence, entity type, operation, key epoch, stream
 * kind and a short prefix of the authoring device id; the envelope payload is
 * never part of it.
 */
internal fun PulledEntryDto.shape(): String {
    // Unknown entity or operation codes fall back to the raw code, so the shape still renders.
    val entity = SyncEntityType.fromCode(envelope.entityType)
        ?.name ?: "${envelope.entityType}"
    val op = SyncOperation.fromCode(envelope.operation)
        ?.name ?: "${envelope.operation}"
    // take(8) returns the whole id when it is shorter than eight characters.
    val author = envelope.authorDeviceId.take(AUTHOR_PREFIX)
    return "$serverSeq:$entity:$op:e${envelope.keyEpoch}:s${envelope.streamKind}:$author"
}

private const val PAGE_SHAPE_LIMIT = 60

private const val AUTHOR_PREFIX = 8
