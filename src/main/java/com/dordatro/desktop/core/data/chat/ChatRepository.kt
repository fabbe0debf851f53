/*
 * Declares the chat storage contract. A question starts a turn holding a user message, and
 * completing the turn stores an assistant message with citations. Turns move between running,
 * failed and cancelled through the mark methods, and failAbandonedRunningTurns settles turns an
 * earlier session left running. The observe methods return flows for lists, messages, feedback and
 * pins, while the suspend methods perform single reads and writes.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ChatTurn
import com.dordatro.desktop.core.domain.chat.ChatTurnWithUserMessage
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.TurnScopeBrain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import kotlinx.coroutines.flow.Flow

/**
 * Chat threads, turns, messages, pins and feedback of one workspace. Failures surface as
 * ChatException.
 */
interface ChatRepository {
    /**
     * Returns the threads of one workspace, re-emitted as they change.
     */
    fun observeThreads(workspaceId: WorkspaceId): Flow<List<ChatThread>>

    /** Distinct cited sources per thread. */
    fun observeCitedSourceCounts(workspaceId: WorkspaceId): Flow<Map<ChatThreadId, Int>>

    /** The latest answer of each thread, for the thread list. */
    fun observeLatestAnswerPreviews(): Flow<Map<ChatThreadId, String>>

    /**
     * Each message comes with its citations and any stored presentation.
     */
    fun observeMessages(threadId: ChatThreadId): Flow<List<ChatMessageWithCitations>>

    /**
     * Feedback is keyed by the answer message it rates.
     */
    fun observeFeedback(threadId: ChatThreadId): Flow<Map<ChatMessageId, AnswerFeedback>>

    /**
     * Unlike the other observers, this one takes no workspace or thread and covers every pin.
     */
    fun observeChatPins(): Flow<List<ChatPin>>

    /**
     * The same call pins or unpins depending on pinned. The outcome may also be NotInScope or
     * LimitReached, in which case nothing is pinned.
     */
    suspend fun setChatPinned(brainId: BrainId, threadId: ChatThreadId, pinned: Boolean): ChatPinOutcome

    /** Null when the message is gone or is not an answer. */
    suspend fun setFeedback(messageId: ChatMessageId, rating: AnswerRating, reason: FeedbackReason?): AnswerFeedback?

    suspend fun getThread(id: ChatThreadId): ChatThread?

    suspend fun createThread(workspaceId: WorkspaceId, scope: AgentKnowledgeScope, title: String): ChatThread

    /**
     * Sets the coverage that later questions in the thread start from.
     */
    suspend fun updateThreadScope(threadId: ChatThreadId, scope: AgentKnowledgeScope)

    suspend fun renameThread(id: ChatThreadId, title: String)

    suspend fun deleteThread(id: ChatThreadId)

    /**
     * Starts a turn with its user message: in [threadId] when given (it must belong to
     * [workspaceId]), else in a new thread titled from the question.
     */
    suspend fun createTurn(
        workspaceId: WorkspaceId,
        threadId: ChatThreadId?,
        scope: AgentKnowledgeScope,
        question: String,
    ): ChatTurn

    /**
     * Unlike createTurn, this needs an existing thread and returns the turn together with the user
     * message it stored.
     */
    suspend fun createTurnWithUserMessage(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        question: String,
    ): ChatTurnWithUserMessage

    /**
     * Returns null when no turn has this id.
     */
    suspend fun getTurn(turnId: ChatTurnId): ChatTurn?

    suspend fun getTurnScopeSnapshot(turnId: ChatTurnId): List<TurnScopeBrain>

    /**
     * Returns the question message of the turn, or null when there is none.
     */
    suspend fun getUserMessage(turnId: ChatTurnId): ChatMessage?

    /** The newest [limit] messages of the thread, oldest first. */
    suspend fun getRecentMessages(threadId: ChatThreadId, limit: Int): List<ChatMessage>

    /**
     * Returns the citations of the thread's newest assistant answer.
     */
    suspend fun getLatestAssistantCitations(threadId: ChatThreadId): List<MessageCitation>

    /** Up to [priorTurnCount] turns before [beforeTurnId] (every turn when null). */
    suspend fun getRecentTurnContext(
        threadId: ChatThreadId,
        beforeTurnId: ChatTurnId?,
        priorTurnCount: Int,
    ): List<PriorTurn>

    /**
     * Returns the sources recorded for the turn.
     */
    suspend fun getTurnManifest(turnId: ChatTurnId): SourceManifest

    /**
     * Counts the turn's manifest entries that can no longer be read.
     */
    suspend fun countManifestEntriesNoLongerReadable(turnId: ChatTurnId): Int

    /**
     * Returns the clarification choices offered in the turn.
     */
    suspend fun getTurnChoices(turnId: ChatTurnId): List<ClarificationChoice>

    /**
     * Completes a turn unconditionally and returns the assistant message that was stored.
     */
    suspend fun completeTurn(
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
    ): ChatMessage

    /**
     * The conditional form checks preconditions and reports the outcome as a CompletionResult
     * instead of returning a message.
     */
    suspend fun completeTurnConditional(
        turnId: ChatTurnId,
        payload: AcceptedPayload,
        preconditions: CompletionPreconditions,
    ): CompletionResult

    /** Cancels the turn only while it runs; true when it was cancelled. */
    suspend fun markTurnCancelledConditional(turnId: ChatTurnId): Boolean

    /**
     * This is the unconditional counterpart of the conditional completion and cancellation
     * methods.
     */
    suspend fun markTurnFailed(turnId: ChatTurnId)

    suspend fun markTurnCancelled(turnId: ChatTurnId)

    /** Puts a failed or cancelled turn back to running for a retry. */
    suspend fun markTurnRunning(turnId: ChatTurnId)

    /** Fails the turns left running by an earlier session. */
    suspend fun failAbandonedRunningTurns()
}
