package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.PullResponseDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Participant catch-up for the per-Brain cache. Every Brain whose seen access version is ahead of
 * the version it last caught up on is paged up to the root cursor snapshot, persisting a per-Brain
 * cursor after every applied page so an interrupted pass resumes from that cursor. It never touches
 * the root cursor.
 *
 * Once a Brain reaches the snapshot, `markCatchUpDone` records it as caught up in the same write
 * that persists its cursor.
 */
class TeamBrainCatchUp(
    internal val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorSyncClient,
    private val applier: InboundSyncApplier,
    private val logger: Logger,
    private val peerRefresher: PeerRefreshPort? = null,
    private val pageSize: Int = 128,
) {

    /** Sticky: once a per-Brain stream answers with a foreign stream id, later passes stop entirely. */
    @Volatile
    private var unsupported = false

    internal val queries: WorkspaceSyncQueries
        get() = database.workspaceSyncQueries

    /**
     * One pass: page every Brain whose seen access version is ahead of its caught-up version. No-op
     * when sync is off, nothing is due, the pass is stopped, or the peer refresh fails. Returns how
     * many Brains it caught up (advanced to DONE) this pass.
     */
    suspend fun catchUpOnce(): Int =
        try {
            pass()
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; the generic catch below would
            // otherwise turn a cancelled pass into a normal return of 0.
            throw error
        } catch (error: Exception) {
            // Any other failure is logged with its type and the pass counts as zero caught-up Brains.
            logger.warn("team_brain_catch_up_failed", "code" to error::class.simpleName)
            0
        }

    private suspend fun pass(): Int {
        if (unsupported) return 0 // per-Brain streams unsupported: stop, leaving every due Brain unresolved
        if (!syncEnabled()) return 0

        // Due Brains and the root cursor are both read off the caller's thread.
        val (due, cursor) =
            withContext(ioDispatcher) {
                // The root cursor is read once and becomes the snapshot every due Brain pages up
                // to this pass, even if the root cursor moves meanwhile. With no cursor row the
                // snapshot is 0.
                Pair(dueBrains(), queries.selectCursor().executeAsOneOrNull() ?: 0L)
            }
        if (due.isEmpty()) return 0

        try {
            // The refresh runs only when at least one Brain is due, and before any pull.
            peerRefresher?.refresh()
        } catch (error: SyncException) {
            // A failed peer refresh skips this pass; the next pass retries.
            logger.warn("team_brain_catch_up_failed", "code" to error.code.name)
            return 0
        }

        var done = 0
        for (brain in due) {
            when (catchUp(brain, cursor)) {
                Result.DONE -> done++
                Result.STOP -> return done
                Result.NEXT -> Unit
            }
        }
        return done
    }

    /**
     * Records `version` as this Brain's seen access version, if the Brain exists locally, under the
     * shared [writeLock]. The upsert is followed by a raise of the stored seen version.
     */
    suspend fun recordSeenAccessVersion(
        brainId: String,
        version: Long,
    ): Unit =
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // The existence check and both writes share one transaction, so no reader sees the
                // row between the insert and the raise.
                database.transaction {
                    if (database.brainQueries.selectBrainById(brainId).executeAsOneOrNull() != null) {
                        queries.insertCatchUpSeen(brainId, version)
                        queries.raiseCatchUpSeen(version, brainId)
                    }
                }
            }
        }

    /** Pages one due Brain to the snapshot captured at pass start, persisting progress per page. */
    private suspend fun catchUp(
        brain: Due,
        until: Long,
    ): Result {
        var after = brain.after
        var entries = 0
        // A resumed cursor already at or past the snapshot skips pulling and goes straight to
        // marking the Brain done.
        while (after < until) {
            // A refused pull applies nothing; the error code decides how the Brain is handled.
            val page: PullResponseDto =
                try {
                    val capability = sessionProvider.capability()
                    client.pullBrain(capability, brain.brainId, after, until, pageSize)
                } catch (error: SyncException) {
                    return refused(brain, after, until, entries, error.code)
                }
            if (page.streamId != brain.brainId) { // a foreign stream id means per-Brain pulls are unsupported
                // Never reset, so this instance makes no further pulls for its lifetime.
                unsupported = true
                log(brain, after, until, entries, "UNSUPPORTED")
                return Result.STOP
            }
            if (page.entries.isNotEmpty()) {
                // Applied BEFORE the cursor below advances past it.
                val outcome = applier.apply(page.entries, true)
                entries += page.entries.size
                // A blocked page leaves the Brain unresolved and the progress cursor where it was.
                if (outcome.blocked != null) {
                    log(brain, after, until, entries, "BLOCKED", "code" to outcome.blocked.code.name)
                    return Result.NEXT
                }
            }
            val next = nextAfter(page, after, until)
            // Persist progress durably.
            write(brain.brainId) {
                // Progress keeps the seen version it started with; only markCatchUpDone records
                // the Brain as caught up.
                queries.saveCatchUpProgress(brain.brainId, brain.seen, next)
            }
            // A null hasMore counts as the last page. This check runs before the no-progress
            // check, so a final page that does not advance still ends at DONE.
            if (page.hasMore != true) break
            // For example, with after = 40, no high-water mark and a last entry whose seq does not
            // parse, next is 40 and the same request would repeat.
            if (next <= after) { // no advancement: the server would return the same page forever
                log(brain, after, until, entries, "FAILED", "code" to "NO_PROGRESS")
                return Result.NEXT // hold unresolved for the next pass; never mark done below the snapshot.
            }
            after = next
        }
        // Reached the snapshot: record caught-up at this version.
        write(brain.brainId) {
            queries.markCatchUpDone(brain.brainId, brain.seen, until)
        }
        // Logs the starting cursor, so the line covers the whole span paged this pass.
        log(brain, brain.after, until, entries, "DONE")
        return Result.DONE
    }

    // BRAIN_ACCESS_PENDING leaves the Brain for a later pass, BRAIN_ACCESS_ENDED marks it done up to
    // its through seq. Anything else stops the pass, invalidating the session on credential codes.
    private suspend fun refused(
        brain: Due,
        after: Long,
        until: Long,
        entries: Int,
        code: SyncErrorCode,
    ): Result =
        when (code) {
            SyncErrorCode.BRAIN_ACCESS_PENDING -> {
                log(brain, after, until, entries, "PENDING")
                Result.NEXT
            }
            SyncErrorCode.BRAIN_ACCESS_ENDED -> {
                // Access is gone: stop catching up; the local rows stay.
                write(brain.brainId) {
                    // Done is recorded at the Brain's through seq, not the snapshot.
                    queries.markCatchUpDone(brain.brainId, brain.seen, brain.through)
                }
                log(brain, after, until, entries, "ENDED")
                Result.NEXT
            }
            else -> {
                // Invalidating before returning lets the next capability() call fetch a fresh
                // capability.
                if (code in CREDENTIAL_CODES) sessionProvider.invalidate()
                log(brain, after, until, entries, "FAILED", "code" to code.name)
                Result.STOP
            }
        }

    /** The Brain stream's continuation: the page's high-water mark, then the last entry's seq;
     * otherwise [until] for an empty page, else the unchanged [after]. */
    private fun nextAfter(
        page: PullResponseDto,
        after: Long,
        until: Long,
    ): Long {
        // For example, highWaterMark "300" gives 300. With no high-water mark and a last seq of
        // "275" it gives 275. An empty page gives until. A last seq that does not parse gives
        // after.
        val highWater = page.highWaterMark?.toLongOrNull()
        if (highWater != null) return highWater
        return page.entries.lastOrNull()?.serverSeq?.toLongOrNull() ?: if (page.entries.isEmpty()) until else after
    }

    /** Brains whose caught-up access version is missing or below the seen one. */
    private fun dueBrains(): List<Due> =
        queries.selectCatchUpStates().executeAsList().mapNotNull { state ->
            val seen = state.seen_access_version ?: 0L // seen = 0 when no row yet
            val caughtUp = state.caught_up_access_version
            // A missing caught-up version is always due, even when seen is 0. For example, seen 5
            // with caught-up 3 is due; caught-up 5 is skipped.
            if (caughtUp != null && caughtUp >= seen) {
                null
            } else {
                Due(
                    brainId = state.brain_id,
                    seen = seen,
                    after = state.next_after ?: 0L,
                    through = state.through_server_seq ?: 0L,
                )
            }
        }

    /** Runs [block] in a transaction under the shared [writeLock], only if the Brain still exists locally. */
    private suspend fun write(
        brainId: String,
        block: () -> Unit,
    ) {
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                database.transaction {
                    // A Brain deleted after the due read is skipped silently; the block does not
                    // run and no error is raised.
                    if (database.brainQueries.selectBrainById(brainId).executeAsOneOrNull() != null) {
                        block()
                    }
                }
            }
        }
    }

    /** Whether this workspace's sync mode is ENABLED. */
    private suspend fun syncEnabled(): Boolean =
        withContext(ioDispatcher) {
            val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
            SyncMode.fromStorage(profile?.mode) == SyncMode.ENABLED
        }

    private fun log(
        brain: Due,
        after: Long,
        until: Long,
        entries: Int,
        outcome: String,
        vararg extra: Pair<String, Any?>,
    ) {
        logger.info(
            "team_brain_catch_up",
            "brainId" to brain.brainId,
            "after" to after,
            "until" to until,
            "entries" to entries,
            "outcome" to outcome,
            *extra,
        )
    }

    /** One due Brain: its seen access version, where to resume, and its through server seq. */
    private class Due(
        val brainId: String,
        val seen: Long,
        val after: Long,
        val through: Long,
    )

    /**
     * DONE counts toward the pass total, NEXT moves to the next Brain, and STOP ends the pass.
     */
    private enum class Result { DONE, NEXT, STOP }

    private companion object {
        /** Error codes that invalidate the cached session capability. */
        val CREDENTIAL_CODES =
            setOf(
                SyncErrorCode.SYNC_CAPABILITY_EXPIRED,
                SyncErrorCode.SYNC_CAPABILITY_INVALID,
                SyncErrorCode.AUTHZ_VERSION_STALE,
                SyncErrorCode.TOKEN_EXPIRED,
            )
    }
}
