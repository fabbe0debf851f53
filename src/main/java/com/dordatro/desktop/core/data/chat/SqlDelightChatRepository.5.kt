package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.database.mapping.SourceRangeSerialization
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.knowledge.revision.GenerationStamp
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.Chat_turn
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.time.Clock

class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val logger: Logger,
    private val lifecycleEpoch: WorkspaceLifecycleEpoch,
) : ChatRepository {
    /**
     * The log line runs only if the write mutation returns normally.
     */
    override suspend fun completeTurn_B_dlyHo(
        turnId: String,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
    ): ChatMessage = writeMutation { stream -> completeTurnWrite(turnId, assistantContent, citations, stream) }
        .also { logger.info("chat_turn_completed", "turnId" to turnId, "citationCount" to citations.size) }

    /**
     * Completes [turnId] with [payload] subject to [preconditions] inside one
     * write mutation, and logs which [CompletionResult] the gate produced.
     */
    override suspend fun completeTurnConditional_B_dlyHo(
        turnId: String,
        payload: AcceptedPayload,
        preconditions: CompletionPreconditions,
    ): CompletionResult = writeMutation { stream ->
        completeTurnConditionalWrite(turnId, preconditions, payload, stream)
    }.also {
        logger.info(
            "chat_turn_completion_gate",
            "turnId" to turnId,
            "result" to it::class.simpleName,
            "category" to payload.category.name,
        )
    }

    /**
     * Order matters: COMPLETED is checked first, so a repeated completion reports
     * AlreadyCompleted, and any other status except RUNNING counts as lost to cancellation.
     * Returns null only when every check holds.
     */
    private fun gateFailure(turnRow: Chat_turn, preconditions: CompletionPreconditions): CompletionResult? {
        if (turnRow.status == "COMPLETED") return CompletionResult.AlreadyCompleted
        if (turnRow.status != "RUNNING") return CompletionResult.LostToCancellation
        // A changed workspace lifecycle epoch since the preconditions were captured means the turn
        // lost to revocation.
        if (lifecycleEpoch.current != preconditions.epoch) return CompletionResult.LostToRevocation
        // Each pinned version must still map to the same source revision. A version with no row
        // compares as null and breaks the pin. An empty manifest always holds.
        val pinsHeld = preconditions.manifest.entries.all { entry ->
            database.documentQueries.selectSourceRevisionForVersion(entry.documentVersionId.value)
                .executeAsOneOrNull()?.source_revision_id == entry.sourceRevisionId
        }
        if (!pinsHeld) return CompletionResult.LostToRevision
        // Null generations means the caller took no materialization snapshot, so this check
        // passes.
        val stampsHeld = preconditions.generations?.let { snapshot ->
            !generationsMoved(snapshot)
        } ?: true
        if (!stampsHeld) return CompletionResult.LostToMaterialization
        return null
    }

    private fun generationsMoved(snapshot: MaterializationSnapshot): Boolean {
        // Skips the query when there are no version ids, leaving an empty map.
        val stored = if (snapshot.versionIds.isEmpty()) {
            emptyMap()
        } else {
            database.materializationGenerationQueries
                .selectGenerationsForVersions(snapshot.versionIds.map { it.value })
                .executeAsList()
                .associate { row ->
                    Pair(DocumentVersionId(row.document_version_id), row.capability) to
                        GenerationStamp(row.generation, row.ready)
                }
        }
        // Stored keys hold the raw capability string, so unwrap the snapshot's capability for the lookup.
        return snapshot.stamps.any { (key, stamp) -> stored[key.first to key.second.value] != stamp }
    }

    private fun commitPayload(
        turnRow: Chat_turn,
        payload: AcceptedPayload,
        stream: SyncStream,
    ): CompletionResult {
        val message = when (payload) {
            is AcceptedPayload.Answer -> writeAssistantPayload(
                turnRow.thread_id,
                ChatTurnId(turnRow.id),
                payload.content,
                payload.citations,
                stream,
                presentation = payload.presentation,
            )
            is AcceptedPayload.Clarification -> {
                // Each choice's ordinal is its position in the list, so choices are stored in the
                // order given.
                payload.choices.forEachIndexed { position, choice ->
                    scopeQueries.insertTurnChoice(
                        turnId = turnRow.id,
                        choice_ordinal = position.toLong(),
                        stable_choice_id = choice.choiceId,
                        reference_kind = choice.referenceKind,
                        reference_id = choice.referenceId,
                        document_version_id = choice.documentVersionId?.value,
                        source_revision_id = choice.sourceRevisionId,
                        display_alias = choice.alias,
                        display_snapshot = choice.displaySnapshot,
                    )
                }
                // A clarification message carries no citations and no presentation.
                writeAssistantPayload(
                    turnRow.thread_id,
                    ChatTurnId(turnRow.id),
                    payload.content,
                    emptyList(),
                    stream,
                )
            }
        }
        // choice_set_handle is null for answers and set only for clarifications.
        queries.updateTurnAnswerCategory(
            answer_category = payload.category.name,
            choice_set_handle = (payload as? AcceptedPayload.Clarification)?.choiceSetHandle,
            id = turnRow.id,
        )
        // Only answers carry a check verdict; other payloads leave the column untouched.
        (payload as? AcceptedPayload.Answer)?.check?.let { check ->
            queries.updateTurnAnswerCheck(
                check = check.name,
                id = turnRow.id,
            )
        }
        // writeAssistantPayload already recorded the turn before the category and check columns
        // changed. Recording it again here comes after those updates.
        recordTurnUpsert(turnRow.id, stream)
        return CompletionResult.Committed(message, payload.category)
    }

    /**
     * Writes an assistant message + citations/anchors + turn completion +
     * thread touch with NO lifecycle gate.
     */
    private fun writeAssistantPayload(
        threadId: String,
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
        stream: SyncStream,
        presentation: AnswerPresentation? = null,
    ): ChatMessage {
        // One instant is reused for the message's created_at, the turn's completed_at and the
        // thread's updated_at, so all three match.
        val completedAt = clock.instant()
        val messageId = ChatMessageId.random()
        // The message row is written before the presentation, citation and anchor rows that
        // reference its id.
        queries.insertMessage(
            id = messageId.value,
            thread_id = threadId,
            turn_id = turnId.value,
            role = ChatRole.ASSISTANT.name,
            content = assistantContent,
            created_at = completedAt,
        )
        presentation?.let { presented ->
            queries.insertPresentation(
                message_id = messageId.value,
                schema_version = presented.schemaVersion,
                docs_json = presented.encode(),
            )
        }
        // A citation's ordinal is its list position. Its anchors are keyed by the same message id
        // and ordinal.
        citations.forEachIndexed { ordinal, draft ->
            queries.insertCitation(
                message_id = messageId.value,
                ordinal = ordinal.toLong(),
                source_label = draft.sourceLabel,
                brain_id = draft.brainId.value,
                brain_display_name_snapshot = draft.brainDisplayNameSnapshot,
                document_id = draft.source.documentId.value,
                document_version_id = draft.source.documentVersionId.value,
                document_display_name = draft.source.documentDisplayName,
                range_type = SourceRangeSerialization.encodeType(draft.source.range),
                range_data = SourceRangeSerialization.encodeData(draft.source.range),
            )
            draft.anchors.forEach { anchor -> insertAnchor(messageId.value, ordinal, anchor) }
        }
        queries.updateTurnStatus(
            status = "COMPLETED",
            completed_at = completedAt,
            id = turnId.value,
        )
        queries.touchThread(updated_at = completedAt, id = threadId)
        recordMessageUpsert(messageId.value, stream)
        recordTurnUpsert(turnId.value, stream)
        return ChatMessage(
            id = messageId,
            threadId = ChatThreadId(threadId),
            turnId = turnId,
            role = ChatRole.ASSISTANT,
            content = assistantContent,
            createdAt = completedAt,
            null,
        )
    }

    /**
     * Attempts to cancel [turnId] and returns whether it was cancelled.
     */
    override suspend fun markTurnCancelledConditional_k_rLdtY(turnId: String): Boolean {
        // The cancellation timestamp is taken before the write mutation starts.
        val now = clock.instant()
        return writeMutation { stream -> markTurnCancelledConditionalWrite(turnId, now, stream) }
            .also { logger.info("chat_turn_cancel_gate", "turnId" to turnId, "cancelled" to it) }
    }

    override suspend fun markTurnFailed_k_rLdtY(turnId: String) = finalizeTurn_ZQp5xzg(turnId, ChatTurnStatus.FAILED)

    override suspend fun markTurnCancelled_k_rLdtY(turnId: String) =
        finalizeTurn_ZQp5xzg(turnId, ChatTurnStatus.CANCELLED)
}
