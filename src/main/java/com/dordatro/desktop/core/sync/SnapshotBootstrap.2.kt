package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

@StabilityInferred(parameters = 0)
class SnapshotBootstrap(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val materializer: RemoteDocumentMaterializer,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val logger: Logger,
    private val privateStreamResolver: PrivateSyncStreamResolver,
    private val peerRefresher: PeerRefreshPort? = null,
    private val afterSourcesPromoted: suspend () -> Unit = {},
) {
    private companion object

    suspend fun bootstrapOnce(): Outcome {
        val profile =
            withContext(ioDispatcher) {
                globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
            }
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) return Outcome.Idle
        val spaceId = profile?.sync_space_id ?: return Outcome.Idle
        try {
            // Recovery runs before the cursor check, so a promotion left open by an earlier run is
            // handled even when no bootstrap follows.
            materializer.recoverSnapshotPromotions()
        } catch (exception: SyncException) {
            logger.warn("bootstrap_failed", "code" to exception.code.name)
            return Outcome.Failed(exception.code)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            logger.warn("bootstrap_failed", "code" to "UNKNOWN")
            return Outcome.Failed(SyncErrorCode.UNKNOWN)
        }
        val cursor = withContext(ioDispatcher) { queries.selectCursor().executeAsOneOrNull() ?: 0L }
        // Bootstrap only runs from an empty cursor. A missing cursor row counts as 0, and any
        // stored position means snapshots are already applied.
        if (cursor > 0L) return Outcome.Idle
        return try {
            // One batch id links every stage of this run to its promotion.
            val batchId = UUID.randomUUID().toString()
            peerRefresher?.refresh()
            val privateStream = withContext(ioDispatcher) { privateStreamResolver.resolve() }
            val response = client.listSnapshots(sessionProvider.accessToken())
            // No cursor is written here, so the next call asks for snapshots again.
            if (response.snapshots.isEmpty()) return Outcome.Idle
            val decoded = response.snapshots.map { it to decodeStream(it, privateStream) }
            // A failing require throws IllegalArgumentException, which is reported as
            // ENVELOPE_INVALID.
            require(decoded.map { it.second }.distinct().size == decoded.size) { "duplicate snapshot stream" }
            require(
                response.snapshots
                    .map { it.snapshotBlobId }
                    .distinct()
                    .size == response.snapshots.size,
            ) { "duplicate snapshot blob" }
            // Sorting on a Boolean puts false first, so the private stream is prepared and applied
            // before all others. The sort is stable, so the rest keep the server's order.
            val ordered = decoded.sortedBy { (_, stream) -> stream != privateStream }
            val prepared = mutableListOf<PreparedSnapshot>()
            try {
                ordered.forEach { (dto, stream) ->
                    prepared += prepareSnapshot(SyncSpaceId(spaceId), dto, stream, batchId)
                }
            } catch (exception: Exception) {
                // Stages made before the failure are removed here, because the finally below only
                // covers a full preparation. The rethrow is mapped by the outer catches.
                prepared.flatMap { it.documentStages }.forEach { materializer.cleanSnapshotStage(it) }
                throw exception
            }
            val stages = prepared.flatMap { it.documentStages }
            // The cursor starts from the lowest baseServerSeq of all snapshots, so later sync
            // starts no later than any snapshot's base. For bases 40, 25 and 31 it becomes 25.
            var cursorBase = ordered.first().first.baseServerSeq.toLong()
            ordered.drop(1).forEach { (dto, _) ->
                if (cursorBase > dto.baseServerSeq.toLong()) cursorBase = dto.baseServerSeq.toLong()
            }
            val promoted = mutableListOf<RemoteDocumentMaterializer.SnapshotDocumentStage>()
            var committed = false
            // Staged documents are cleaned up whether or not the promotion succeeded.
            try {
                try {
                    withWrite {
                        preflightPreparedSnapshots(prepared)
                        materializer.beginSnapshotPromotion(batchId, stages)
                        stages.forEach { stage ->
                            if (materializer.promoteSnapshotSource(stage)) promoted += stage
                        }
                        afterSourcesPromoted()
                        database.transaction {
                            // Brain resources are applied before all other resources.
                            prepared.forEach { snapshot ->
                                snapshot.resources
                                    .filter { it.type == SyncEntityType.BRAIN }
                                    .forEach(::applyResource)
                            }
                            prepared.forEach { snapshot ->
                                snapshot.resources
                                    .filterNot { it.type == SyncEntityType.BRAIN }
                                    .forEach(::applyResource)
                                snapshot.documentStages.forEach(materializer::persistSnapshotStageInCurrentTransaction)
                            }
                            queries.upsertCursor(cursorBase)
                        }
                        committed = true
                    }
                    materializer.completeSnapshotPromotion(batchId)
                } catch (exception: Exception) {
                    // Once committed is set, the failure came from completeSnapshotPromotion, and
                    // the committed sources must not be rolled back.
                    if (!committed) {
                        // The promotion is completed only when every promoted source rolled back.
                        val rolledBack = promoted.asReversed().all { materializer.rollbackSnapshotSource(it) }
                        if (rolledBack) materializer.completeSnapshotPromotion(batchId)
                    }
                    throw exception
                }
            } finally {
                stages.forEach { materializer.cleanSnapshotStage(it) }
            }
            val resources = prepared.sumOf { it.content.resources.size }
            logger.info("bootstrap_applied", "streams" to ordered.size, "cursorBase" to cursorBase)
            Outcome.Bootstrapped(ordered.size, resources)
        } catch (exception: SyncException) {
            logger.warn("bootstrap_failed", "code" to exception.code.name)
            Outcome.Failed(exception.code)
        } catch (_: IllegalArgumentException) {
            logger.warn("bootstrap_failed", "code" to "ENVELOPE_INVALID")
            Outcome.Failed(SyncErrorCode.ENVELOPE_INVALID)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            logger.warn("bootstrap_failed", "code" to "ENVELOPE_INVALID")
            Outcome.Failed(SyncErrorCode.ENVELOPE_INVALID)
        }
    }

}
