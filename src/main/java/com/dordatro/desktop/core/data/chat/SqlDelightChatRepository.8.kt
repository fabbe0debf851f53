package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.database.mapping.SourceRangeSerialization
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ChatTurn
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.ChatTurnWithUserMessage
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.TurnScopeBrain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.database.workspace.Chat_message
import com.dordatro.desktop.database.workspace.Chat_message_citation
import com.dordatro.desktop.database.workspace.Chat_message_citation_anchor
import com.dordatro.desktop.database.workspace.SelectAnchorsForMessage
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Instant

/**
 * ChatRepository over a SQLDelight WorkspaceDatabase. Each multi-step write runs in one
 * transaction, so a thrown ChatException rolls back every row written before it.
 */
class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
) : ChatRepository {
    private companion object

    private fun scopeOf(
        kind: String,
        brainIds: List<BrainId>,
        documentIds: List<DocumentId>,
        allowEmptyBrainFallback: Boolean,
    ): AgentKnowledgeScope? = when (kind) {
        "NO_KNOWLEDGE_SCOPE" -> AgentKnowledgeScope.NoKnowledgeScope
        "BRAIN" -> if (brainIds.isEmpty() && allowEmptyBrainFallback) {
            // An empty brain list with the fallback allowed yields null rather than a scope,
            // leaving the choice to the caller. Without the fallback, the empty list goes on to
            // BrainScope.of.
            null
        } else {
            AgentKnowledgeScope.of(
                BrainScope.of(brainIds),
                documentIds,
            )
        }
        else -> throw ChatException(ChatError.PersistenceFailure)
    }

    private fun Chat_message.toDomain(): ChatMessage =
        ChatMessage(
            id = ChatMessageId(id),
            threadId = ChatThreadId(thread_id),
            turnId = ChatTurnId(turn_id),
            role = ChatRole.valueOf(role),
            content = content,
            createdAt = created_at,
        )

    private fun Chat_message_citation.toDomain(
        anchors: List<CitationAnchor> = emptyList(),
    ): MessageCitation =
        MessageCitation(
            messageId = ChatMessageId(message_id),
            ordinal = ordinal.toInt(),
            sourceLabel = source_label,
            brainId = BrainId(brain_id),
            brainNameSnapshot = brain_display_name_snapshot,
            source = CitationSource(
                documentId = DocumentId(document_id),
                versionId = DocumentVersionId(document_version_id),
                documentName = display_name_snapshot,
                range = SourceRangeSerialization.decode(
                    source_range_type,
                    source_range_data,
                ),
            ),
            anchors = anchors,
        )

    private fun citationsWithAnchors(messageId: String): List<MessageCitation> {
        // Anchors are keyed by citation ordinal. A citation with no anchor rows gets an empty
        // list, never null.
        val anchorsByOrdinal = scopeQueries
            .selectAnchorsForMessage(messageId)
            .executeAsList()
            .groupBy { it.ordinal }
        return queries.selectCitationsForMessage(messageId).executeAsList()
            .map { row ->
                row.toDomain(
                    anchors = anchorsByOrdinal[row.ordinal]
                        .orEmpty()
                        .map { it.toAnchor() },
                )
            }
    }

    /**
     * The ordinal ties this anchor to its citation row. Ints are widened to Long for storage.
     */
    private fun insertAnchor(messageId: String, ordinal: Int, anchor: CitationAnchor) {
        scopeQueries.insertCitationAnchor(
            message_id = messageId,
            ordinal = ordinal.toLong(),
            occurrence = anchor.occurrence.toLong(),
            claim_id = anchor.claimId,
            source_revision_id = anchor.sourceRevisionId,
            unit_id = anchor.unitId.value,
            char_start = anchor.charStart.toLong(),
            char_end = anchor.charEnd.toLong(),
            handle_version = anchor.handleVersion.toLong(),
            integrity_hash = anchor.integrityHash,
        )
    }

    /**
     * Same mapping as the query-row version below. Keep the two in step when CitationAnchor gains
     * fields.
     */
    private fun Chat_message_citation_anchor.toAnchor(): CitationAnchor = CitationAnchor(
        occurrence = occurrence.toInt(),
        claimId = claim_id,
        sourceRevisionId = source_revision_id,
        unitId = UnitId(unit_id),
        charStart = char_start.toInt(),
        charEnd = char_end.toInt(),
        handleVersion = handle_version.toInt(),
        integrityHash = integrity_hash,
    )

    private fun SelectAnchorsForMessage.toAnchor(): CitationAnchor = CitationAnchor(
        occurrence = occurrence.toInt(),
        claimId = claim_id,
        sourceRevisionId = source_revision_id,
        unitId = UnitId(unit_id),
        charStart = char_start.toInt(),
        charEnd = char_end.toInt(),
        handleVersion = handle_version.toInt(),
        integrityHash = integrity_hash,
    )

    /** Inserts the thread and its scope; returns the scope brains that had no thread before. */
    private fun insertThreadTransaction(
        scope: AgentKnowledgeScope,
        thread: ChatThread,
        now: Instant,
        stream: SyncStream,
    ): List<BrainId> = queries.transactionWithResult {
        // Scope brains are validated before anything is written, so a rejected scope leaves no
        // thread row behind.
        scope.brainScope?.let(::validateScopeWorkspace)
        // Counted before insertThread runs, so the new thread is not yet included. Moved after the
        // insert, every brain would count at least one thread and none would be reported as first.
        val firsts = scope.brainScope?.brainIds.orEmpty().filter { brainId ->
            queries.countThreadsForBrain(brainId.value).executeAsOne() == 0L
        }
        // Created and updated times both start as now.
        queries.insertThread(thread.id.value, thread.title, now, now)
        writeThreadScope(thread.id.value, scope)
        recordThreadUpsert(thread.id.value, stream)
        firsts
    }

    private fun updateThreadScopeTransaction(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        stream: SyncStream,
    ) {
        queries.transaction {
            // The existence check runs inside the transaction, so the thread cannot vanish between
            // the check and the scope write.
            if (queries.selectThreadById(threadId.value).executeAsOneOrNull() == null) {
                throw ChatException(ChatError.ThreadNotFound(threadId))
            }
            scope.brainScope?.let(::validateScopeWorkspace)
            writeThreadScope(threadId.value, scope)
            recordThreadUpsert(threadId.value, stream)
        }
    }

    private fun createTurnWithUserMessageTransaction(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        turnId: ChatTurnId,
        now: Instant,
        messageId: ChatMessageId,
        question: String,
        stream: SyncStream,
    ): ChatTurnWithUserMessage = queries.transactionWithResult {
        if (queries.selectThreadById(threadId.value).executeAsOneOrNull() == null) {
            throw ChatException(ChatError.ThreadNotFound(threadId))
        }
        // Only a Brain scope gets name snapshots and a resolved manifest. Every other scope stores
        // no snapshots and SourceManifest.EMPTY.
        val brain = scope as? AgentKnowledgeScope.Brain
        // Snapshot the brain names as they are when the turn starts.
        val snapshots = brain?.brainIds.orEmpty().map { brainId ->
            val brainRow = database.brainQueries.selectBrainById(brainId.value).executeAsOneOrNull()
                ?: throw ChatException(ChatError.ScopeBrainUnavailable(listOf(brainId)))
            // A brain id with no row aborts the whole transaction, naming only that one id, so no
            // turn or message is left half written.
            TurnScopeBrain(brainId, brainRow.name)
        }
        // Resolved before insertTurn, so a failure here leaves no turn row.
        val manifest = if (brain == null) SourceManifest.EMPTY else resolveManifest(brain)
        // The stored status string must match ChatTurnStatus.RUNNING, which the returned ChatTurn
        // reports.
        queries.insertTurn(turnId.value, threadId.value, "RUNNING", now)
        writeTurnScope(turnId.value, scope, snapshots, manifest)
        // "USER" is read back through ChatRole.valueOf, so it must stay an exact enum name.
        queries.insertMessage(messageId.value, threadId.value, turnId.value, "USER", question, now)
        recordTurnUpsert(turnId.value, stream)
        recordMessageUpsert(messageId.value, stream)
        ChatTurnWithUserMessage(
            ChatTurn(
                id = turnId,
                threadId = threadId,
                scope = scope,
                status = ChatTurnStatus.RUNNING,
                createdAt = now,
                completedAt = null,
                manifestHash = manifest.hash(),
            ),
            ChatMessage(
                id = messageId,
                threadId = threadId,
                turnId = turnId,
                role = ChatRole.USER,
                content = question,
                createdAt = now,
            ),
        )
    }

    private fun completeTurnTransaction(
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<CitationSource>,
        stream: SyncStream,
    ): ChatMessage = queries.transactionWithResult {
        // The thread id comes from the stored turn row, not from the caller, so the assistant
        // message always lands in the turn's own thread.
        val turnRow = queries.selectTurnById(turnId.value).executeAsOneOrNull()
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        writeAssistantPayload(turnRow.thread_id, turnId, assistantContent, citations, stream)
    }

    private fun completeTurnConditionalTransaction(
        turnId: ChatTurnId,
        preconditions: CompletionPreconditions,
        payload: AcceptedPayload,
        stream: SyncStream,
    ): CompletionResult = queries.transactionWithResult {
        val turnRow = queries.selectTurnById(turnId.value).executeAsOneOrNull()
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        // A failed precondition wins; otherwise the payload is committed.
        gateFailure(turnRow, preconditions) ?: commitPayload(turnRow, payload, stream)
    }
}
