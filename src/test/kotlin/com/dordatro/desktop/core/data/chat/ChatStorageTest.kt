/*
 * Checks the chat repository against a real workspace database. It covers thread creation from a
 * first question, turn completion and retry rules, per-brain pins and answer feedback. The
 * repository writes under the handle's write lock and reports sync mutations to a recorder that
 * appends to the recorded list, which the deletion test inspects for the thread tombstone. Every
 * turn is created with a knowledge scope over brains inserted beforehand by brains.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class ChatStorageTest {
    private val handle = openWorkspace(Files.createTempDirectory("chat").resolve("workspace_ws1.sqlite"))
    private val recorded = mutableListOf<LocalSyncMutation>()
    private val recorder = object : SyncMutationRecorder {
        override fun recordInCurrentTransaction(mutation: LocalSyncMutation) { recorded += mutation }
    }
    /**
     * The plain-string workspace id matches the WorkspaceId used in the tests and the database
     * file name.
     */
    private val chats = SqlDelightChatRepository(
        database = handle.database,
        workspaceId = "ws1",
        clock = Clock.systemUTC(),
        ioDispatcher = Dispatchers.IO,
        logger = QuietLogger,
        syncMutationGate = handle.writeLock,
        syncMutationRecorder = recorder,
    )
    private val workspace = WorkspaceId("ws1")
    private val t0 = Instant.parse("2024-03-01T10:00:00Z")

    @AfterTest
    fun close() = handle.close()

    /**
     * Inserts each brain row, then wraps the ids in a brain scope inside an agent knowledge scope.
     * Each call inserts its brains anew, so the tests never repeat an id across calls.
     */
    private fun brains(vararg ids: String): AgentKnowledgeScope {
        ids.forEach { handle.database.brainQueries.insertBrain(it, "Brain $it", false, t0, t0, null) }
        return AgentKnowledgeScope.of(BrainScope.of(ids.map(::BrainId)))
    }

    @Test
    fun `a thread is created from its first question, answered, renamed, and deleted with a tombstone`() = runBlocking {
        val scope = brains("b1")
        // A null thread id creates a new thread, whose title is the question's first line; the
        // second line is dropped.
        val turn = chats.createTurn(workspace, null, scope, "What does the lease say about pets?\nPlease quote it.")
        val thread = assertNotNull(chats.getThread(turn.threadId))
        assertEquals("What does the lease say about pets?", thread.title)
        assertEquals(scope, thread.currentScope)

        val answer = AcceptedPayload.Answer("Pets are allowed.", emptyList(), AnswerCategory.ANSWERED)
        // The preconditions passed here are met by the fresh turn, so the answer commits.
        val committed = chats.completeTurnConditional(turn.id, answer, CompletionPreconditions(0L, SourceManifest.EMPTY))
        assertIs<CompletionResult.Committed>(committed)
        // A second completion of the same turn commits nothing.
        assertEquals(CompletionResult.AlreadyCompleted, chats.completeTurnConditional(turn.id, answer, CompletionPreconditions(0L, SourceManifest.EMPTY)))
        // Committing adds the assistant message after the user's question.
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), chats.observeMessages(thread.id).first().map { it.message.role })
        // The preview map is keyed by thread id and holds the latest answer's text.
        assertEquals("Pets are allowed.", chats.observeLatestAnswerPreviews().first()[thread.id])

        chats.renameThread(thread.id, "Pets")
        assertEquals(listOf("Pets"), chats.observeThreads(workspace).first().map { it.title })

        chats.deleteThread(thread.id)
        assertNull(chats.getThread(thread.id))
        assertEquals(emptyList(), chats.observeThreads(workspace).first())
        // Deletion records a mutation last, and it is a tombstone for the chat thread entity.
        val tombstone = recorded.last()
        assertEquals(SyncEntityType.CHAT_THREAD to SyncOperation.TOMBSTONE, tombstone.entityType to tombstone.operation)
    }

    @Test
    fun `only a failed or cancelled turn can be run again, and an unknown thread is refused`(): Unit = runBlocking {
        // A newly created turn cannot be run again yet, so markTurnRunning refuses it with
        // TurnNotRetryable.
        val turn = chats.createTurn(workspace, null, brains("b1"), "First question")
        val running = assertFailsWith<ChatException> { chats.markTurnRunning(turn.id) }
        assertIs<ChatError.TurnNotRetryable>(running.error)
        // Once the turn has failed, it may be marked running again.
        chats.markTurnFailed(turn.id)
        chats.markTurnRunning(turn.id)
        assertEquals(ChatTurnStatus.RUNNING, chats.getTurn(turn.id)?.status)
        // A cancel after the run settled changes nothing.
        chats.markTurnFailed(turn.id)
        assertEquals(false, chats.markTurnCancelledConditional(turn.id))

        val gone = assertFailsWith<ChatException> {
            // An unknown thread id is refused with ThreadNotFound even though brain b2 was
            // inserted for the scope.
            chats.createTurn(workspace, com.dordatro.desktop.core.domain.ids.ChatThreadId("nope"), brains("b2"), "Hi")
        }
        assertIs<ChatError.ThreadNotFound>(gone.error)
    }

    @Test
    fun `pins hold only brains in the thread's scope and at most four per brain`() = runBlocking {
        val scope = brains("b1", "b2")
        // Five threads share a two-brain scope, one more than the per-brain pin limit.
        val threads = (1..5).map { chats.createTurn(workspace, null, scope, "Question $it").threadId }
        // A brain outside the thread's scope yields NotInScope and pins nothing.
        assertEquals(ChatPinOutcome.NotInScope, chats.setChatPinned(BrainId("other"), threads[0], pinned = true))
        val outcomes = threads.map { chats.setChatPinned(BrainId("b1"), it, pinned = true) }
        // The first four pins succeed and the fifth hits the limit of four.
        assertEquals(List(4) { ChatPinOutcome.Pinned } + ChatPinOutcome.LimitReached, outcomes)
        assertEquals(ChatPinOutcome.Unpinned, chats.setChatPinned(BrainId("b1"), threads[0], pinned = false))
        // Unpinning the first thread frees a slot, so the fifth thread now pins, and the pins end
        // as threads two through five.
        assertEquals(ChatPinOutcome.Pinned, chats.setChatPinned(BrainId("b1"), threads[4], pinned = true))
        assertEquals(threads.drop(1).toSet(), chats.observeChatPins().first().map { it.threadId }.toSet())
    }

    @Test
    fun `feedback goes on answers only and a new rating keeps the feedback id`() = runBlocking {
        val turn = chats.createTurn(workspace, null, brains("b1"), "Question")
        chats.completeTurnConditional(
            turn.id,
            AcceptedPayload.Answer("An answer.", emptyList(), AnswerCategory.ANSWERED),
            CompletionPreconditions(0L, SourceManifest.EMPTY),
        )
        // Messages come back as question then answer, so destructuring puts the user message
        // first.
        val (question, answer) = chats.observeMessages(turn.threadId).first().map { it.message.id }
        // Feedback on a user message is refused by returning null.
        assertNull(chats.setFeedback(question, AnswerRating.UP, null))
        val first = assertNotNull(chats.setFeedback(answer, AnswerRating.UP, null))
        // Changing the rating and adding a reason updates the same record, so the feedback id is
        // kept.
        val second = assertNotNull(chats.setFeedback(answer, AnswerRating.DOWN, FeedbackReason.entries.first()))
        assertEquals(first.feedbackId, second.feedbackId)
        // The feedback flow maps message ids to their current feedback, which is the second
        // rating.
        assertEquals(second, chats.observeFeedback(turn.threadId).first()[answer])
    }
}
