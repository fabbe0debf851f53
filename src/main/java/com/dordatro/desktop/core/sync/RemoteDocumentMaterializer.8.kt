package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.database.workspace.Document_version
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

public class RemoteDocumentMaterializer(
    private val database: WorkspaceDatabase,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
    private val onArrived: suspend (DocumentVersionId) -> Unit,
    private val onCanonicalRefreshed: suspend (DocumentVersionId) -> Unit,
) {
    /**
     * Exactly one callback runs: a refreshed canonical version goes to onCanonicalRefreshed,
     * anything else to onArrived.
     */
    private suspend fun queueFollowUps(versionId: DocumentVersionId, refreshed: Boolean) {
        try {
            if (refreshed) onCanonicalRefreshed(versionId)
            else onArrived(versionId)
        } catch (ce: CancellationException) {
            // Rethrow cancellation so the generic catch below never swallows it and stops the
            // coroutine from cancelling.
            throw ce
        } catch (e: Exception) {
            // Follow-up failures are only logged, by class name, so a failing callback never fails
            // the caller.
            logger.warn("remote_follow_ups_failed", "cause" to e::class.simpleName)
        }
    }

    /**
     * True when the carried version is not held locally and a different version of the same
     * document has already been applied with an HLC later than [carriedAt], i.e. the carried
     * version is older than the document's current one.
     */
    private suspend fun olderThanLocal(dto: DocumentVersionResourceV1, carriedAt: HybridLogicalClock): Boolean =
        withContext(ioDispatcher) {
            // A version already stored locally is never reported as older, whatever its HLC.
            if (database.documentQueries.selectVersionById(dto.versionId).executeAsOneOrNull() != null) {
                return@withContext false
            }
            val current = database.documentQueries.selectDocumentById(dto.documentId).executeAsOneOrNull()
                ?: return@withContext false
            val currentVersionId = current.latest_version_id ?: return@withContext false
            // The carried version is the document's current one, so it cannot be older than
            // itself.
            if (currentVersionId == dto.versionId) return@withContext false
            // Compare with the document entity's applied HLC; a missing entity state counts as not older.
            val state = queries.selectEntityState("DOCUMENT", dto.documentId).executeAsOneOrNull()
                ?: return@withContext false
            hlcOf(state.hlc_wall_millis, state.hlc_logical, state.hlc_device_id) > carriedAt
        }

    /**
     * True only when this device holds a different version of the same document with a timestamp at
     * or after [existing].
     */
    private suspend fun isSupersededLocally(existing: Document_version): Boolean = withContext(ioDispatcher) {
        val current = database.documentQueries.selectDocumentById(existing.document_id).executeAsOneOrNull()
            ?: return@withContext false
        val currentVersionId = current.latest_version_id ?: return@withContext false
        if (currentVersionId == existing.id) return@withContext false
        val currentVersion = database.documentQueries.selectVersionById(currentVersionId).executeAsOneOrNull()
            ?: return@withContext false
        // Equal created_at counts as superseded, so a tie favours the version the document already
        // points to.
        currentVersion.created_at >= existing.created_at
    }
}
