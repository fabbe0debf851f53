package com.dordatro.desktop.features.ask

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@StabilityInferred(parameters = 0)
class AskViewModel(
    private val scope: CoroutineScope,
    private val brainRepository: BrainRepository,
    private val settingsStore: SettingsStore,
    private val questionComing: (() -> Unit)? = null,
    private val warmOnEveryEntry: Boolean = true,
) {
    private val locals: MutableStateFlow<Map<WorkspaceId, LocalState>>
    val uiState: StateFlow<AskUiState>

    private suspend fun initializeScopeSelection(workspaceId: WorkspaceId) {
        // Runs once per workspace; later calls keep the user's picks.
        if (localFor(workspaceId).scopeInitialized) return
        // A failed load counts as no Brains, so every stored selection is filtered away and
        // nothing is preselected.
        val availableIds = runCatching { brainRepository.observeBrains(workspaceId).first().map { it.id } }
            .getOrDefault(emptyList())
        val settings = settingsStore.get()
        // Restore the last used Brains that still exist; a single Brain is picked on its own.
        val storedSelection = settings.lastUsedScopeBrainIds
            .map(::BrainId)
            .filter { it in availableIds }
        // Stored Brains win over the single-Brain default. For example, stored [a, b] with
        // available [b, c] gives [b]; nothing stored with available [c] gives [c]; nothing stored
        // with [b, c] gives nothing.
        val initial = when {
            storedSelection.isNotEmpty() -> storedSelection
            availableIds.size == 1 -> availableIds
            else -> emptyList()
        }
        updateLocal(workspaceId) { state ->
            state.copy(
                selectedBrainIds = initial,
                selectedDocumentIds = emptyList(),
                scopeInitialized = true,
            )
        }
    }

    private fun toggleBrain(brainId: BrainId) {
        // Read once so the update and the persist target the same workspace.
        val workspaceId = activeWorkspaceId
        updateLocal(workspaceId) { state ->
            val currentBrains = if (brainId in state.selectedBrainIds) {
                state.selectedBrainIds - brainId
            } else {
                state.selectedBrainIds + brainId
            }
            val currentBrainIds = currentBrains.toSet()
            // Documents stay selected only while their Brain does. A selected document missing
            // from availableDocuments is dropped as well.
            val currentDocuments = state.selectedDocumentIds.filter { documentId ->
                uiState.value.availableDocuments.any { it.id == documentId && it.brainId in currentBrainIds }
            }
            state.copy(
                selectedBrainIds = currentBrains,
                selectedDocumentIds = currentDocuments,
            )
        }
        persistThreadScope(workspaceId)
    }

    private fun toggleDocument(documentId: DocumentId) {
        val workspaceId = activeWorkspaceId
        val document = uiState.value.availableDocuments.firstOrNull { it.id == documentId } ?: return
        // Read before the update so the readiness check applies to the state the user saw.
        val isSelected = documentId in localFor(workspaceId).selectedDocumentIds
        // A document that is not ready can be deselected but not selected.
        if (!isSelected && !document.ready) return
        updateLocal(workspaceId) { state ->
            val currentDocuments = if (documentId in state.selectedDocumentIds) {
                state.selectedDocumentIds - documentId
            } else {
                state.selectedDocumentIds + documentId
            }
            state.copy(selectedDocumentIds = currentDocuments)
        }
        persistThreadScope(workspaceId)
    }

    private fun pruneScopeSelection(workspaceId: WorkspaceId, availableBrains: Set<BrainId>) {
        val local = locals.value[workspaceId] ?: return
        // Before initialization there is nothing to prune; initializeScopeSelection filters
        // against the current Brains itself.
        if (!local.scopeInitialized) return
        val brains = local.selectedBrainIds.filter { it in availableBrains }
        // The filter can only remove, so an equal size means no Brain disappeared and the update
        // is skipped.
        if (brains.size == local.selectedBrainIds.size) return
        val brainSet = brains.toSet()
        val documents = uiState.value.availableDocuments
            .filter { it.id in local.selectedDocumentIds && it.brainId in brainSet }
            .map { it.id }
        updateLocal(workspaceId) { it.copy(selectedBrainIds = brains, selectedDocumentIds = documents) }
    }

    private fun scopeOf(local: LocalState): AgentKnowledgeScope? {
        if (local.selectedBrainIds.isEmpty()) return null
        // An empty document selection is passed as null, not as an empty list.
        return AgentKnowledgeScope.Brain(
            BrainScope.of(local.selectedBrainIds),
            local.selectedDocumentIds.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * Stores the current picker scope on the open Thread. Does nothing when no
     * Thread is open or no Brain is selected.
     */
    private fun persistThreadScope(workspaceId: WorkspaceId) {
        val local = localFor(workspaceId)
        val threadId = local.selectedThreadId ?: return
        // With no Brain selected nothing is written, so clearing every Brain leaves the Thread's
        // stored scope as it was.
        val next = scopeOf(local) ?: return
        scope.launch { runCatchingChat(workspaceId) { persistThreadScopeBlock(threadId, next) } }
    }

    private fun selectThread(threadId: ChatThreadId) {
        val workspaceId = activeWorkspaceId
        // Reselecting the open Thread neither reloads it nor dismisses its prompt.
        if (localFor(workspaceId).selectedThreadId == threadId) return
        dismissOpenRunPrompt(workspaceId)
        updateLocal(workspaceId) { it.copy(selectedThreadId = threadId) }
        scope.launch { loadSelectedThread(workspaceId, threadId) }
    }

    /**
     * An intent to ask has appeared. Notifies [questionComing] only when
     * [warmOnEveryEntry] is set.
     */
    private fun questionArriving() {
        if (warmOnEveryEntry) questionComing?.invoke()
    }

    /**
     * Send now (Enter): sends the composer text, unless it asks to save a
     * document, in which case that flow opens instead.
     */
    private fun send() {
        val raw = localFor(activeWorkspaceId).composerText
        // The save-document check runs first; when it opens, the text is not sent.
        if (openSaveDocumentIfAsked(activeWorkspaceId, raw)) return
        sendQuestion(raw, true)
    }

    /** The assistant answer with [messageId], if any. */
    private fun ratedAnswer(messageId: ChatMessageId): AskMessageItem? = uiState.value.messages
        .firstOrNull { it.id == messageId && it.role == ChatRole.ASSISTANT }

    /**
     * Rates [messageId] from the message row, saving the rating with no reason
     * or note. Choosing the already-current rating is a no-op.
     */
    private fun rateAnswer(messageId: ChatMessageId, rating: AnswerRating) {
        val item = ratedAnswer(messageId) ?: return
        // A missing feedback never equals a rating, so a first rating is always saved.
        if (item.feedback?.rating == rating) return
        scope.launch { saveFeedback(item, rating, null, null) }
    }

}
