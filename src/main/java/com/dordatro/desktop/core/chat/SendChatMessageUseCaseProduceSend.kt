/*
 * Starts a chat send. It validates the question and scope, refuses while the governor reports an
 * active run, and then reuses the given thread or creates a new one. It gathers recent history,
 * previously cited documents and prior turns, then persists a turn holding the user message. An
 * Accepted event goes out through the producer before the execution request is built. The request
 * starts at attempt 1 with a fresh random run id and is passed to the producer's execute after
 * Accepted has been sent.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatTitles
import com.dordatro.desktop.core.domain.chat.ChatValidation
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.util.UUID
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun SendChatMessageUseCase.produceSend(
    producer: ProducerScope<SendChatEvent>,
    question: String,
    scope: AgentKnowledgeScope,
    threadId: ChatThreadId?,
    workspaceId: WorkspaceId,
    doubleCheck: Boolean,
    choiceSelection: ChoiceSelection,
) {
    // These checks run before any repository call, so a rejection here leaves no thread or turn
    // behind.
    ChatValidation.validateQuestion(question, config)
    scope.brainScope?.let { ChatValidation.validateScopeSize(it, config) }
    // Only one run may be active at a time, and the error carries the active run's turn id.
    governor.activeRun.value?.let { throw ChatException(ChatError.RunAlreadyActive(it.turnId)) }

    val thread = if (threadId != null) {
        val existing = chatRepository.getThread(threadId)
            ?: throw ChatException(ChatError.ThreadNotFound(threadId))
        // A thread from another workspace is refused. The error reports the requested brain ids,
        // or an empty list when no brain scope was given.
        if (existing.workspaceId != workspaceId) {
            throw ChatException(ChatError.CrossWorkspaceScope(scope.brainScope?.brainIds.orEmpty()))
        }
        existing
    } else {
        chatRepository.createThread(
            workspaceId = workspaceId,
            scope = scope,
            title = ChatTitles.deriveTitle(question),
        )
    }
    // History is read before the new turn is created. It therefore holds at most
    // maxHistoryMessages messages and leaves out the question being sent now.
    val history = chatRepository.getRecentMessages(thread.id, config.maxHistoryMessages)
    // On a follow-up (existing thread) read the documents previously cited in
    // it. A fresh thread has no prior citations.
    val previousCited =
        if (threadId == null) emptyList() else previouslyCitedDocuments(thread.id)
    // On a follow-up, fetch a bounded window of recent turns. A fresh thread
    // carries no prior turns.
    val priorTurns =
        if (threadId == null) emptyList()
        else chatRepository.getRecentTurnContext(thread.id, null, priorTurnCount = priorTurnCount)
    val pair = chatRepository.createTurnWithUserMessage(
        threadId = thread.id,
        scope = scope,
        question = question,
    )
    // threadCreated is true exactly when no thread id was passed in, meaning the branch above
    // created the thread.
    producer.send(
        SendChatEvent.Accepted(
            threadId = thread.id,
            turnId = pair.turn.id,
            threadCreated = threadId == null,
        ),
    )
    // Resolve the generation scope once: the explicit scope, else the built-in
    // default pseudo-Brain.
    val effectiveBrainScope =
        scope.brainScope ?: BrainScope.of(SendChatMessageUseCase.NO_BRAIN)
    // Read the source manifest persisted on the turn before generation.
    val manifest = chatRepository.getTurnManifest(pair.turn.id)
    val identity = UUID.randomUUID().toString()
    val request = ChatExecutionRequest(
        turnId = pair.turn.id,
        threadId = thread.id,
        question = question,
        scope = effectiveBrainScope,
        recentHistory = history,
        previousCitedDocumentIds = previousCited,
        agentScope = scope,
        manifest = manifest,
        runId = identity,
        attempt = 1,
        doubleCheck = doubleCheck,
        choiceSelection = choiceSelection,
        priorTurns = priorTurns,
    )
    producer.execute(request)
}
