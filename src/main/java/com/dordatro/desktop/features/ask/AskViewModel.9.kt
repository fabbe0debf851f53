package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AskViewModel(
    private val chatRepository: ChatRepository,
) {
    private val choicesByTurn = MutableStateFlow<Map<ChatTurnId, List<ClarificationChoice>>>(emptyMap())
    private val scopesByTurn = MutableStateFlow<Map<ChatTurnId, List<DocumentId>>>(emptyMap())
    private val partialTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())
    private val uncheckedTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())

    // Loads status flags and clarification choices for assistant turns that have no choices stored yet;
    // turns that fail to load are skipped.
    private suspend fun loadChoices(messages: List<ChatMessageWithCitations>) {
        // Turn ids are not deduplicated here, so a repeated id is fetched again and its map entry
        // is overwritten.
        messages.filter { it.message.role == ChatRole.ASSISTANT }
            .map { it.message.turnId }
            .filterNot { choicesByTurn.value.containsKey(it) }
            .forEach { turnId ->
                val turn = runCatching { chatRepository.getTurn(turnId) }.getOrNull() ?: return@forEach
                if (turn.answerCategory == AnswerCategory.PARTIAL) {
                    partialTurns.update { it + turnId }
                }
                if (turn.answerCheck == AnswerCheck.NOT_CHECKED) {
                    uncheckedTurns.update { it + turnId }
                }
                val choices = if (turn.answerCategory == AnswerCategory.NEEDS_INPUT) {
                    runCatching { chatRepository.getTurnChoices(turnId) }.getOrNull().orEmpty()
                } else {
                    emptyList()
                }
                // An empty list is still stored because the key marks the turn as loaded, so later
                // calls skip it. A failed getTurn stores nothing, so that turn is tried again on
                // the next call. A failed getTurnChoices stores an empty list, so it is not
                // retried.
                choicesByTurn.update { it + (turnId to choices) }
            }
    }

    // Stores the documents from each assistant turn's source manifest; turns whose manifest fails to load are skipped.
    private suspend fun loadTurnScopes(messages: List<ChatMessageWithCitations>) {
        messages.filter { it.message.role == ChatRole.ASSISTANT }
            .map { it.message.turnId }
            .distinct()
            .filterNot { scopesByTurn.value.containsKey(it) }
            .forEach { turnId ->
                currentCoroutineContext().ensureActive()
                val manifest = runCatching { chatRepository.getTurnManifest(turnId) }.getOrNull() ?: return@forEach
                // An empty manifest still stores an empty list, so the turn is not fetched again.
                scopesByTurn.update { it + (turnId to manifest.entries.map { entry -> entry.documentId }) }
            }
    }
}
