package com.dordatro.desktop.core.data.chat

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class SqlDelightChatRepository(
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : ChatRepository {

    private companion object

    override fun observeMessages(threadId: ChatThreadId): Flow<List<ChatMessageWithCitations>> {
        val thread = threadId.value
        // Any change to one of the four queries re-runs the whole mapping with fresh results from
        // all of them.
        return combine(
            queries.selectMessagesForThread(thread).asFlow().mapToList(ioDispatcher),
            queries.selectCitationsForThread(thread).asFlow().mapToList(ioDispatcher),
            scopeQueries.selectAnchorsForThread(thread).asFlow().mapToList(ioDispatcher),
            queries.selectPresentationsForThread(thread).asFlow().mapToList(ioDispatcher),
        ) { messageRows, citationRows, anchorRows, presentationRows ->
            // Group once and index by the composite keys so per-message lookups are
            // map accesses instead of nested scans.
            val citationsByMessage = citationRows.groupBy { it.message_id }
            // If a message had several presentation rows, the last one read would win.
            val presentationByMessage = presentationRows.associate { it.message_id to it.document }
            // A citation is identified by message and ordinal, so anchors are grouped under that
            // pair.
            val anchorsByCitation = anchorRows.groupBy { it.message_id to it.ordinal }
            messageRows.map { messageRow ->
                val message = messageRow.toDomain()
                val citations = citationsByMessage[messageRow.id].orEmpty()
                val citationsWithAnchors = citations.map { citationRow ->
                    val anchors = anchorsByCitation[citationRow.message_id to citationRow.ordinal].orEmpty()
                    citationRow.toDomain(anchors.map { it.toAnchor() })
                }
                // No presentation when none is stored for the message.
                val presentation = presentationByMessage[messageRow.id]?.let(AnswerPresentation::decode)
                ChatMessageWithCitations(message, citationsWithAnchors, presentation)
            }
        }
    }

    override suspend fun createThread(
        workspaceId: WorkspaceId,
        scope: AgentKnowledgeScope,
        title: String,
    ): ChatThread {
        // One instant feeds createdAt, lastActiveAt and the stored created_at, so they are equal
        // for a new thread.
        val now = clock.instant()
        val thread =
            ChatThread(
                id = ChatThreadId.random(),
                workspaceId = workspaceId,
                title = title,
                knowledgeScope = scope,
                createdAt = now,
                lastActiveAt = now,
                pinnedAt = null,
            )
        // The write returns the brains this thread is the first chat of.
        val firstChatOf =
            writeMutation { stream ->
                queries.insertThread(
                    id = thread.id.value,
                    workspace_id = thread.workspaceId.value,
                    title = thread.title,
                    scope_kind = scope.kind.name,
                    created_at = now,
                )
                writeThreadScope(thread.id.value, scope)
                thread.id.value.recordChanged(syncTables.thread, now, stream)
                // The count runs after the thread and its brain links are written in the same
                // mutation, so a result of 1 marks a brain whose only thread is this one.
                queries.recordAllBrainLinks(thread.id.value, stream)
                (scope as? AgentKnowledgeScope.Brain)?.brainIds.orEmpty().filter { brainId ->
                    queries.countThreadsForBrain(brainId.value).executeAsOne() == 1L
                }
            }
        // Pinning happens only after the write mutation returns, and only for the brains it
        // reported.
        autoPinFirstChat(firstChatOf, thread.id)
        logger.info(
            "chat_thread_created",
            "threadId" to thread.id.value,
            "scopeKind" to scope.kind.name,
            "scopeSize" to (scope.brainScope?.size ?: 0),
        )
        return thread
    }

    /**
     * Replaces a thread's persisted coverage: the scope kind is updated, brain links
     * become the brains in scope order with `position` = index, and the document filter
     * the chosen documents. For a brain-less scope the brain and filter rows are only
     * cleared.
     */
    private fun writeThreadScope(threadId: String, scope: AgentKnowledgeScope) {
        // Old brain and filter rows are deleted first so that a replaced scope leaves no stale
        // rows behind.
        queries.updateThreadScopeKind(scope.kind.name, threadId)
        queries.deleteThreadBrains(threadId)
        scopeQueries.deleteThreadDocumentFilter(threadId)
        val brainScope = scope as? AgentKnowledgeScope.Brain ?: return
        // Positions follow scope order, e.g. brains [A, B] get positions 0 and 1.
        brainScope.brainIds.forEachIndexed { index, brainId ->
            queries.insertThreadBrain(threadId, brainId.value, index.toLong())
        }
        // A null filter leaves the thread with no filter rows, since they were just deleted.
        brainScope.documentFilter?.forEachIndexed { index, documentId ->
            scopeQueries.insertThreadDocumentFilter(threadId, documentId.value, index.toLong())
        }
        // Clears pins left orphaned by the new coverage.
        queries.deleteOrphanPins()
    }

}
