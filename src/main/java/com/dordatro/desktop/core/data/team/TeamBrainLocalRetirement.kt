package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.sync.StreamKind
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.team.RevokedTeamBrain
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Removes the local data of team brains that were deleted for the team or whose access was
 * revoked: documents and their files, search entries, sync stream state, keys and pins.
 *
 * Neither a deletion nor a revocation is acted on at once. A brain must keep being listed as
 * deleting/deleted, or as revoked, for [confirmAfterMillis] before it is retired. A revocation
 * for a brain the same listing still holds is treated as a contradiction and ignored, and a
 * revocation no newer than the access version last held is treated as stale.
 */
class TeamBrainLocalRetirement(
    private val database: WorkspaceDatabase,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val fileStore: ImportedFileStore,
    private val keyManager: KeyManager,
    private val forgetPins: (BrainId) -> Unit,
    private val stopRunningAnswer: suspend () -> Unit,
    private val logger: Logger,
    private val monotonicMillis: () -> Long = { System.nanoTime() / NANOS_PER_MILLI },
    private val confirmAfterMillis: Long = CONFIRM_AFTER_MILLIS,
) {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * When each revoked brain was first named in a listing, by monotonic time.
     * In-memory on purpose: a restart simply starts the window again, which only ever delays
     * retirement, never speeds it up.
     */
    private val firstSeenRevoked = mutableMapOf<BrainId, Long>()

    /**
     * When each brain was first listed as deleting or deleted, by monotonic time.
     */
    private val firstSeenDeleted = mutableMapOf<BrainId, Long>()

    /**
     * The highest access authorization version each brain was listed with while held, across
     * [reconcile] calls in one process lifetime. A revocation no newer than this is stale.
     */
    private val heldVersion = mutableMapOf<BrainId, Long>()

    // The mutex serialises every pass, because the three tracking maps are plain mutable maps and
    // retirement must not interleave with a concurrent reconcile or retireDeletedNow.
    suspend fun reconcile(listing: TeamBrainListing): List<RetiredTeamBrain> = mutex.withLock {
        reconcileLocked(listing)
    }

    private suspend fun reconcileLocked(listing: TeamBrainListing): List<RetiredTeamBrain> {
        // Versions are recorded before any revocation is judged, so a brain held at version 7 in
        // this very listing already makes a revocation at version 7 or lower stale.
        listing.brains
            .filter { it.accessState in HELD }
            .forEach { heldVersion.merge(it.brainId, it.accessAuthorizationVersion, ::maxOf) }

        val deleted = retireDeleted(listing)

        // A null revoked list carries no revocation news, so existing revocation windows are kept.
        // An empty list is different: retainAll below clears them all.
        val revoked = listing.revoked ?: return deleted
        val now = monotonicMillis()
        // A revocation must be named in every listing. A brain missing from one listing loses its
        // timestamp and starts a new window if named again.
        firstSeenRevoked.keys.retainAll(revoked.map(RevokedTeamBrain::brainId).toSet())
        val held = listing.brains
            .filter { it.accessState in HELD }
            .map(TeamBrainSummary::brainId)
            .toSet()
        val gone = mutableListOf<RetiredTeamBrain>()
        for (entry in revoked) {
            if (entry.brainId in held) {
                // The same listing still holds this brain, so the revocation is contradictory;
                // touch nothing.
                logger.warn("team_brain_revocation_contradiction", "brainId" to entry.brainId.value)
                // Dropping the timestamp means a later revocation waits the full window again.
                firstSeenRevoked.remove(entry.brainId)
                continue
            }
            val lastHeld = heldVersion[entry.brainId]
            // A brain never seen held in this process has no recorded version, so nothing it
            // carries counts as stale. A stale entry keeps any timestamp it already had.
            if (lastHeld != null && entry.accessVersion <= lastHeld) {
                // A revocation no newer than the access last held is stale, so not one we act on.
                continue
            }
            // For example, first seen at 10_000 with a 30_000 window, it is retired on the first
            // pass where now is 40_000 or more.
            val firstSeen = firstSeenRevoked.getOrPut(entry.brainId) { now }
            if (now - firstSeen >= confirmAfterMillis) {
                // If retirement returns null because files are pending, the timestamp stays, so
                // the next pass retries at once.
                retire(entry.brainId)?.let(gone::add)
            }
        }
        return deleted + gone
    }

    /**
     * Retires a team brain deleted for the team right away, without waiting for confirmation.
     */
    suspend fun retireDeletedNow(brainId: BrainId): RetiredTeamBrain? = mutex.withLock {
        // This skips the confirmation window but still holds the mutex.
        retire(brainId, RetiredTeamBrainReason.DELETED_FOR_TEAM)
    }

    private suspend fun retireDeleted(listing: TeamBrainListing): List<RetiredTeamBrain> {
        val now = monotonicMillis()
        val goneIds = listing.brains.filter { it.lifecycle in GONE }.map(TeamBrainSummary::brainId).toSet()
        // As with revocations, a brain that stops being listed as gone restarts its window.
        firstSeenDeleted.keys.retainAll(goneIds)
        val deleted = mutableListOf<RetiredTeamBrain>()
        for (brainId in goneIds) {
            val value = brainId.value
            // This logs only when a window opens, not on every pass.
            val firstSeen = firstSeenDeleted.getOrPut(brainId) {
                logger.info("team_brain_deleting_seen", "brainId" to value)
                now
            }
            if (now - firstSeen >= confirmAfterMillis) {
                retire(brainId, RetiredTeamBrainReason.DELETED_FOR_TEAM)?.let(deleted::add)
            }
        }
        return deleted
    }

    /**
     * Returns `null` when the brain has no local row or its document files could not all be
     * deleted yet.
     */
    private suspend fun retire(
        brainId: BrainId,
        reason: RetiredTeamBrainReason = RetiredTeamBrainReason.ACCESS_REMOVED,
    ): RetiredTeamBrain? {
        val brain = read { database.brainQueries.selectBrainById(brainId.value).executeAsOneOrNull() }
        if (brain == null) {
            // No brain row, but sync state, keys and pins may still be left behind.
            removeResidue(brainId)
            return null
        }
        val name = brain.name

        // Stop anything reading from this brain before its documents disappear underneath it.
        stopRunningAnswer()

        val documentIds = read {
            database.documentQueries.selectDocumentsForBrain(brainId.value).executeAsList().map { it.id }
        }
        // Files first: if any of them cannot be deleted, keep the rows so a later pass retries.
        if (!documentIds.all { fileStore.deleteDocumentFiles(DocumentId(it)) }) {
            logger.warn("team_brain_retirement_files_pending", "brainId" to brainId.value)
            return null
        }

        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // The index, stream and brain deletions commit together or not at all.
                database.transaction {
                    // Virtual FTS tables are not reached by foreign-key cascades, so clear them
                    // explicitly.
                    database.documentChunkFtsQueries.deleteFtsForBrain(brainId.value)
                    database.addressableUnitFtsQueries.deleteUnitFtsForBrain(brainId.value)
                    deleteStreamState(brainId)
                    database.brainQueries.deleteBrain(brainId.value)
                }
            }
        }

        // Pins and tracking are dropped only after the rows are gone.
        forgetPins(brainId)
        firstSeenRevoked.remove(brainId)
        firstSeenDeleted.remove(brainId)
        heldVersion.remove(brainId)
        logger.info(
            "team_brain_retired",
            "brainId" to brainId.value,
            "documents" to documentIds.size,
            "reason" to reason.name,
        )
        return RetiredTeamBrain(brainId = brainId, name = name, reason = reason)
    }

    // Nothing reads this brain's documents here, so the running answer is left alone.
    private suspend fun removeResidue(brainId: BrainId) {
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                database.transaction {
                    deleteStreamState(brainId)
                }
            }
        }
        forgetPins(brainId)
        firstSeenRevoked.remove(brainId)
        firstSeenDeleted.remove(brainId)
    }

    /**
     * Everything sync keeps about one brain stream: outbox, entity state, blob transfers,
     * snapshot state, pending incoming envelopes and the stream's keys.
     */
    private fun deleteStreamState(brainId: BrainId) {
        val workspace = database.workspaceSyncQueries
        val stream = SyncStream.Brain(brainId)
        workspace.deleteOutboxForStream("BRAIN", brainId.value)
        workspace.deleteEntityStateForStream(brainId.value)
        workspace.deleteBlobTransfersForStream("BRAIN", brainId.value)
        workspace.deleteSnapshotStateForStream("BRAIN", brainId.value)
        // Pending envelopes are not queryable by stream, so they are filtered in memory.
        workspace.selectPendingEnvelopes()
            .executeAsList()
            .filter { isForBrain(it.envelope_json, brainId) }
            .forEach { workspace.deletePendingEnvelope(it.server_seq) }
        keyManager.removeKeys(stream)
    }

    /**
     * Whether a pending envelope's JSON names the brain stream of [brainId]. Content that cannot
     * be read this way counts as not belonging and is left alone.
     */
    private fun isForBrain(envelopeJson: String, brainId: BrainId): Boolean = try {
        val fields = json.parseToJsonElement(envelopeJson).jsonObject
        // A non-integer streamKind makes int throw NumberFormatException. Bad JSON or a non-object
        // throws a serialization or argument exception. All of these are IllegalArgumentException
        // subtypes and are caught below.
        val kind = fields["streamKind"]?.jsonPrimitive?.int
        kind == StreamKind.BRAIN.code && fields["streamId"]?.jsonPrimitive?.content == brainId.value
    } catch (e: IllegalArgumentException) {
        false
    }

    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { block() }

    internal companion object {
        /**
         * How long a deletion or revocation must keep being listed before it is acted on.
         */
        const val CONFIRM_AFTER_MILLIS: Long = 30_000

        /**
         * nanoTime is unaffected by wall-clock changes. For example, 5_000_000_000 ns becomes
         * 5_000 ms.
         */
        private const val NANOS_PER_MILLI: Long = 1_000_000

        private val GONE = setOf(
            TeamBrainLifecycle.DELETING,
            TeamBrainLifecycle.DELETED,
        )

        /**
         * Pending states count as held, so a revocation for a brain in them is treated as
         * contradictory.
         */
        private val HELD = setOf(
            TeamBrainAccessState.PROVIDER_PENDING,
            TeamBrainAccessState.PENDING_KEY_DELIVERY,
            TeamBrainAccessState.ACTIVE,
        )
    }
}
