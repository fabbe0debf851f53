package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher

// Chat turn and thread changes run inside database transactions and record
// sync mutations as they go.
class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder,
    private val currentPrincipal: CurrentPrincipalProvider,
    private val maxManifestEntries: Int,
    private val lifecycleEpoch: WorkspaceLifecycleEpoch,
    private val autoPinMarks: ChatAutoPinMarks,
) : ChatRepository {
    private companion object

    private fun markTurnCancelledConditionalInTransaction(turnId: String, now: Instant, stream: SyncStream): Boolean =
        queries.transactionWithResult {
            val row = queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(turnId))
            // Only a RUNNING turn is cancelled. Otherwise this returns false, leaving the row and
            // sync log alone, so an already finished turn keeps its final status.
            if (row.status != ChatTurnStatus.RUNNING.name) return@transactionWithResult false
            queries.updateTurnStatus(status = ChatTurnStatus.CANCELLED.name, finishedAt = now, id = turnId)
            recordTurnUpsert(turnId, stream)
            true
        }

    private fun markTurnRunningInTransaction(turnId: String) {
        queries.transaction {
            val row = queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(turnId))
            val status = ChatTurnStatus.valueOf(row.status)
            // Only FAILED or CANCELLED turns may be retried. Any other status throws
            // TurnNotRetryable before anything changes.
            if (status != ChatTurnStatus.FAILED && status != ChatTurnStatus.CANCELLED) {
                throw ChatException(ChatError.TurnNotRetryable(turnId, status))
            }
            // Clearing finishedAt marks the turn as unfinished again.
            queries.updateTurnStatus(status = ChatTurnStatus.RUNNING.name, finishedAt = null, id = turnId)
        }
    }

    private fun failAbandonedRunningTurnsInTransaction(now: Instant, stream: SyncStream) {
        queries.transaction {
            // Read the running ids before the bulk update, because afterwards this query would
            // find none. The transaction keeps the update and these ids consistent, so each failed
            // turn gets one upsert.
            val abandoned = queries.selectRunningTurnIds().executeAsList()
            queries.failRunningTurns(finishedAt = now)
            abandoned.forEach { recordTurnUpsert(it, stream) }
        }
    }

    private fun renameThreadInTransaction(id: String, title: String, now: Instant, stream: SyncStream) {
        queries.transaction {
            // The lookup makes a missing thread throw ThreadNotFound instead of updating nothing.
            queries.selectThreadById(id).executeAsOneOrNull()
                ?: throw ChatException(ChatError.ThreadNotFound(id))
            queries.updateThreadTitle(title = title, updatedAt = now, id = id)
            recordThreadUpsert(id, stream)
        }
    }

    private fun deleteThreadInTransaction(id: String, stream: SyncStream) {
        queries.transaction {
            queries.deleteThread(id)
            // The tombstone is written in the same transaction as the delete, so both commit or
            // roll back together. It carries an empty payload.
            syncRecorder.recordInCurrentTransaction(
                LocalSyncMutation(SyncEntityType.CHAT_THREAD, id, SyncOperation.TOMBSTONE, stream, 2, ByteArray(0)),
            )
        }
    }

    private fun finalizeTurnInTransaction(turnId: String, status: ChatTurnStatus, now: Instant, stream: SyncStream) {
        queries.transaction {
            // Any current status is overwritten here. The lookup only makes a missing turn throw
            // instead of updating nothing.
            queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(turnId))
            queries.updateTurnStatus(status = status.name, finishedAt = now, id = turnId)
            recordTurnUpsert(turnId, stream)
        }
    }

    private class ManifestRow(
        val brainId: String,
        val documentId: String,
        val versionId: String?,
        @Suppress("unused") val revision: String?,
    )
}
