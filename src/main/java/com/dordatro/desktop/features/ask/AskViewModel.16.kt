package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.product.JobPrompt
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.flow.StateFlow

class AskViewModel(
    private val settingsStore: SettingsStore,
    private val config: ChatConfig,
) {
    val uiState: StateFlow<AskUiState>

    private suspend fun rememberLastUsedScope(scopeIds: List<BrainId>) {
        // Remember the active scope as the "last used" default; a failed save is ignored.
        runCatching { settingsStore.update { it.copy(askScopeLastUsed = scopeIds.map { id -> id.value }) } }
    }

    /**
     * Only ChatException is caught here; any other failure propagates. Resetting sending keeps the
     * view from staying in the sending state after a failure.
     */
    private suspend fun runCatchingChat(workspaceId: WorkspaceId, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: ChatException) {
            updateLocal(workspaceId) { it.copy(error = e.toUiError(), sending = false) }
        }
    }

    private fun jobPromptOpened(
        action: AskAction.JobPromptClicked,
        prompt: JobPrompt,
        state: LocalState,
    ): LocalState {
        // A Home prompt opens a fresh chat.
        val threadState = if (action.from == UsageEvent.JobSource.HOME) newChat(state) else state
        // The composer takes the prompt text whether or not a new chat was started.
        return threadState.copy(composer = prompt.prompt)
    }

    private fun homeQuestionOpened(question: String, state: LocalState): LocalState {
        val threadState = newChat(state)
        // An empty question keeps whatever composer text newChat leaves.
        return if (question.isEmpty()) threadState else threadState.copy(composer = question)
    }

    private fun noAnswerToSave(state: LocalState): LocalState =
        state.copy(composer = "", error = AskUiError.NoAnswerToSave)

    private fun composerCleared(state: LocalState): LocalState =
        state.copy(composer = "", error = null)

    // Applies the transform only while the save-document dialog is open.
    private fun withSaveDocument(
        transform: (AskDialogState.SaveDocument) -> AskDialogState.SaveDocument,
        state: LocalState,
    ): LocalState =
        (state.dialog as? AskDialogState.SaveDocument)?.let {
            state.copy(dialog = transform(it))
        } ?: state

    /**
     * Clearing the failure stops an earlier error from showing during a retry.
     */
    private fun saveDocumentSaving(dialog: AskDialogState.SaveDocument): AskDialogState.SaveDocument =
        dialog.copy(saving = true, failure = null)

    private fun composerChanged(action: AskAction.ComposerChanged, state: LocalState): LocalState =
        state.copy(composer = action.text)

    /**
     * Editing the title clears any earlier save failure.
     */
    private fun saveDocumentTitleChanged(
        action: AskAction.SaveDocumentTitleChanged,
        dialog: AskDialogState.SaveDocument,
    ): AskDialogState.SaveDocument =
        dialog.copy(title = action.title, failure = null)

    private fun saveDocumentSourcesToggled(
        action: AskAction.SaveDocumentSourcesToggled,
        dialog: AskDialogState.SaveDocument,
    ): AskDialogState.SaveDocument =
        dialog.copy(includeSourceLinks = action.include, failure = null)

    private fun documentScopeCleared(state: LocalState): LocalState =
        state.copy(selectedDocumentIds = emptyList())

    private fun renameThreadOpened(thread: ThreadListItem, state: LocalState): LocalState =
        state.copy(dialog = AskDialogState.RenameThread(thread.id, thread.title))

    private fun deleteThreadConfirmationOpened(thread: ThreadListItem, state: LocalState): LocalState =
        state.copy(dialog = AskDialogState.ConfirmDeleteThread(thread.id, thread.title))

    private fun sourcesOpened(action: AskAction.SourcesOpened, state: LocalState): LocalState =
        state.copy(selectedSources = action.messageId)

    /**
     * The dialog, composer and scope are kept; only per-turn view state is reset.
     */
    private fun conversationViewCleared(state: LocalState): LocalState =
        state.copy(
            activeTurnId = null,
            selectedSources = null,
            hiddenDetails = emptyMap(),
        )

    private fun dialogDismissed(state: LocalState): LocalState =
        state.copy(dialog = null)

    /**
     * A turn with no hidden details leaves the state unchanged, so no empty dialog opens.
     */
    private fun hiddenDetailsOpened(action: AskAction.HiddenDetailsClicked, state: LocalState): LocalState =
        state.hiddenDetails[action.turnId]?.let {
            state.copy(dialog = AskDialogState.Hidden(it))
        } ?: state

    private fun errorDismissed(state: LocalState): LocalState =
        state.copy(error = null)

    /**
     * The dismissal stores the warning and reset time, not just a flag.
     */
    private fun usageBannerDismissed(banner: AskUsageBanner, state: LocalState): LocalState =
        state.copy(
            usageBannerDismissal = DismissedUsageBanner(
                banner.warning,
                banner.resetsAt,
            ),
        )

    private fun mentionCleared(state: LocalState): LocalState =
        state.copy(mentionQuery = null, mentionTokenStart = null)

    private fun mentionHighlightCleared(state: LocalState): LocalState =
        state.copy(mentionQuery = null, mentionHighlight = null)

    private fun noticeDismissed(state: LocalState): LocalState =
        state.copy(notice = null)

    private fun dragEnded(state: LocalState): LocalState =
        state.copy(drag = null)

    private fun dragCancelled(state: LocalState): LocalState =
        state.copy(drag = null)

    /**
     * Only the first call applies the initial scope, so a later call cannot overwrite the user's
     * own choice.
     */
    private fun initialScopeApplied(initial: List<BrainId>, state: LocalState): LocalState =
        if (state.scopeInitialized) {
            state
        } else {
            state.copy(selectedBrainIds = initial, scopeInitialized = true)
        }

    private fun brainToggled(id: BrainId, state: LocalState): LocalState {
        val selected = state.selectedBrainIds
        val next = if (id in selected) selected - id else selected + id
        // The limit is checked on the toggled set, so the selection is left unchanged and only the
        // error is set. For example, with a limit of 3 and three brains selected, adding a fourth
        // reports ScopeTooLarge(3, 4, false).
        return if (next.size > config.maxBrainsPerQuestion) {
            state.copy(error = AskUiError.ScopeTooLarge(config.maxBrainsPerQuestion, next.size, false))
        } else {
            // Keep only the selected documents whose brain is still in scope.
            val kept = uiState.value.availableDocuments
                .filter { it.id in state.selectedDocumentIds && it.brainId in next }
                .map { it.id }
            state.copy(selectedBrainIds = next, selectedDocumentIds = kept, error = null)
        }
    }

    /**
     * Unlike brains, documents have no count limit when toggled.
     */
    private fun documentToggled(id: DocumentId, state: LocalState): LocalState {
        val selected = state.selectedDocumentIds
        return state.copy(
            selectedDocumentIds = if (id in selected) selected - id else selected + id,
        )
    }

    private fun scopeSelectionPruned(
        keptBrains: List<BrainId>,
        keptDocuments: List<DocumentId>,
        state: LocalState,
    ): LocalState =
        state.copy(selectedBrainIds = keptBrains, selectedDocumentIds = keptDocuments)
}
