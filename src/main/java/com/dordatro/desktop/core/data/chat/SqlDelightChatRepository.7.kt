package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ChatTurn
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.ChatMessageResources
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2
import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2
import com.dordatro.desktop.core.sync.dto.TurnScopeBrainV1
import com.dordatro.desktop.database.workspace.Chat_thread
import com.dordatro.desktop.database.workspace.Chat_turn
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock

class SqlDelightChatRepository internal constructor(
    private val database: WorkspaceDatabase,
    internal val workspaceId: String,
    private val clock: Clock = Clock.systemUTC(),
    private val logger: Logger,
    private val syncRecorder: SyncMutationRecorder,
    private val currentPrincipal: CurrentPrincipalProvider,
) : ChatRepository {

    override suspend fun deleteThread(id: ChatThreadId) {
        writeMutation { _ ->
            queries.deleteThread(id.value)
        }
        // This is logged only after the write returns. A failed delete throws before reaching this
        // line.
        logger.info("chat_thread_deleted", "threadId" to id.value)
    }

    /** Resolves the private sync stream for the active workspace. */

    private fun streamFor(workspaceId: String): SyncStream =
        when (database.workspaceManifestQueries.selectManifest().executeAsOneOrNull()?.type) {
            "PERSONAL" -> SyncStream.AccountPrivate
            "TEAM" -> SyncStream.MemberPrivate(
                currentPrincipal.principalFor(workspaceId) ?: throw ChatException(ChatError.TeamPrincipalUnavailable),
            )
            else -> throw ChatException(ChatError.WorkspaceManifestUnavailable)
        }

    /**
     * Records a `chat_thread` upsert in the current transaction.
     * The scope flattens to its brain ids.
     */

    private fun recordThreadUpsert(
        threadId: String,
        stream: SyncStream,
    ) {
        // executeAsOne throws if the row is absent. Callers must write the thread before recording
        // it in the same transaction.
        val thread = queries.selectThreadById(threadId).executeAsOne()
        val scopeBrains = queries.selectThreadBrains(threadId).executeAsList()
        val scopeFilter = scopeQueries.selectThreadDocumentFilter(threadId).executeAsList()
        val payload = ChatThreadResourceV2(
            threadId = threadId,
            title = thread.title,
            scopeKind = thread.scope_kind,
            scopeBrains = scopeBrains.map { it.brain_id },
            scopeFilter = scopeFilter,
            createdAt = thread.created_at.toEpochMilli(),
            updatedAt = thread.updated_at.toEpochMilli(),
        ).encode()
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_THREAD,
                entityId = threadId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                schemaVersion = 2,
                payloadJson = payload,
            ),
        )
    }

    /**
     * Records a `chat_turn` upsert with the scope snapshot, the source
     * manifest and any clarification choices.
     */

    private fun recordTurnUpsert(
        turnId: String,
        stream: SyncStream,
    ) {
        val turn = queries.selectTurnById(turnId).executeAsOne()
        // Positions come from the query's row order. The first brain returned gets index 0.
        val scope = queries.selectTurnScope(turnId).executeAsList()
            .mapIndexed { index, row ->
                TurnScopeBrainV1(row.brain_id, row.brain_display_name_snapshot, index)
            }
        val filter = scopeQueries.selectTurnDocumentFilter(turnId).executeAsList()
        val manifest = scopeQueries.selectTurnManifest(turnId).executeAsList()
            .map { row ->
                SourceManifestEntryV2(
                    position = row.position.toInt(),
                    brainId = row.brain_id,
                    documentId = row.document_id,
                    documentVersionId = row.document_version_id,
                    sourceRevisionId = row.source_revision_id,
                )
            }
        val choices = scopeQueries.selectTurnChoices(turnId).executeAsList()
            .map { row ->
                ClarificationChoiceV2(
                    position = row.position.toInt(),
                    choiceId = row.choice_id,
                    referenceKind = row.reference_kind,
                    referenceId = row.reference_id,
                    documentVersionId = row.document_version_id,
                    sourceRevisionId = row.source_revision_id,
                    alias = row.alias,
                    displaySnapshot = row.display_snapshot,
                )
            }
        // toEpochMilli drops sub-millisecond precision, so 1.5 ms past a second is sent as 1 ms
        // past it. completedAt stays null until the turn is completed.
        val payload = ChatTurnResourceV2(
            turnId = turnId,
            threadId = turn.thread_id,
            status = turn.status,
            scopeKind = turn.scope_kind,
            scopeBrains = scope,
            scopeFilter = filter,
            sourceManifest = manifest,
            manifestHash = turn.manifest_hash,
            answerCategory = turn.answer_category,
            choiceSetHandle = turn.choice_set_handle,
            clarificationChoices = choices,
            answerCheck = turn.answer_check,
            createdAt = turn.created_at.toEpochMilli(),
            completedAt = turn.completed_at?.toEpochMilli(),
        ).encode()
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_TURN,
                entityId = turnId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                schemaVersion = 2,
                payloadJson = payload,
            ),
        )
    }

    /** Records a `chat_message` upsert built by [ChatMessageResources]. */

    private fun recordMessageUpsert(
        messageId: String,
        stream: SyncStream,
    ) {
        val payload = ChatMessageResources.of(database, messageId).encode()
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_MESSAGE,
                entityId = messageId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                schemaVersion = 2,
                payloadJson = payload,
            ),
        )
    }

    /** Finalizes a turn as FAILED or CANCELLED inside one sync write. */
    private suspend fun finalizeTurn(turnId: ChatTurnId, status: ChatTurnStatus) {
        // The time is read once before the write starts, and that value is the one stored as the
        // completion time.
        val at = clock.instant()
        writeMutation { stream ->
            queries.finalizeTurn(
                status = status.name,
                completedAt = at,
                answerCategory = null,
                manifestHash = null,
                answerCheck = null,
                turnId = turnId.value,
            )
            // This runs after the update in the same write, so the payload reads the finalized
            // status and completion time rather than the previous row.
            recordTurnUpsert(turnId.value, stream)
            Unit
        }
        // Any status other than FAILED is logged as cancelled.
        val event = when (status) { ChatTurnStatus.FAILED -> "chat_turn_failed"; else -> "chat_turn_cancelled" }
        logger.info(event, "turnId" to turnId.value)
    }

    /** Fails when a scoped brain is not found in this workspace. */
    private fun validateScopeWorkspace(scope: BrainScope) {
        val matching = queries.selectScopeBrainWorkspaces(
            scope.brainIds.map { it.value },
        ).executeAsList().toSet()
        // Ids the query does not return are collected and reported together in one error, not one
        // at a time. A duplicated missing id appears once per occurrence.
        val unmatched = scope.brainIds.filter { id -> id.value !in matching }
        if (unmatched.isNotEmpty()) {
            throw ChatException(ChatError.ScopeBrainUnavailable(unmatched))
        }
    }

	/**
	 * Domain errors pass through unchanged, so a ChatException raised inside the block keeps its
	 * specific error instead of becoming PersistenceFailure. Any other Exception is wrapped as
	 * PersistenceFailure with the original as its cause. Throwables that are not Exceptions are
	 * not caught.
	 */
	private inline fun <T> translating(block: () -> T): T = try {
        block()
    } catch (exception: ChatException) {
        throw exception
    } catch (exception: Exception) {
        throw ChatException(ChatError.PersistenceFailure, exception)
    }

    private fun Chat_thread.toDomain(scopeBrains: List<BrainId>, filter: List<DocumentId>) = ChatThread(
        id = ChatThreadId(id),
        workspaceId = workspaceId,
        title = title,
        scope = scopeOf(scope_kind, scopeBrains, filter, allowEmpty = true),
        createdAt = created_at,
        updatedAt = updated_at,
	)

    private fun Chat_turn.toDomain(scopeBrains: List<BrainId>, filter: List<DocumentId>) = ChatTurn(
        id = ChatTurnId(id),
        threadId = ChatThreadId(thread_id),
        scope = scopeOf(scope_kind, scopeBrains, filter, allowEmpty = false)
            ?: throw ChatException(ChatError.PersistenceFailure),
        status = ChatTurnStatus.valueOf(status),
        createdAt = created_at,
        completedAt = completed_at,
        answerCategory = answer_category?.let(AnswerCategory::valueOf),
        manifestHash = manifest_hash,
        choiceSetHandle = choice_set_handle,
        answerCheck = answer_check?.let { v -> AnswerCheck.entries.firstOrNull { it.name == v } },
	)
}
