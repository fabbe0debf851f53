package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.export.ExportFileName
import com.dordatro.desktop.core.settings.SettingsStore
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Ask screen state holder whose per-workspace UI state lives in locals, keyed by workspace, so
 * switching workspaces keeps each one's panels and scope apart.
 */
class AskViewModel
    internal constructor(
        private val scope: CoroutineScope,
        private val brainRepository: BrainRepository,
        private val workspaceSession: WorkspaceSession,
        private val settingsStore: SettingsStore,
        private val answerExport: AnswerExporter?,
        val uiState: StateFlow<AskUiState>,
    ) {
        // Per-workspace local state; a missing entry stands for the defaults.
        private val locals = MutableStateFlow<Map<WorkspaceId, LocalState>>(emptyMap())

        /** Opens the save document panel for an assistant answer. */
        private fun openSaveDocument(
            workspaceId: WorkspaceId,
            messageId: ChatMessageId,
            from: com.dordatro.desktop.core.reporting.UsageEvent.ExportSource,
            askedForPdf: Boolean = false,
        ) {
            // Without an exporter the save panel is never opened, so no later save step runs
            // without one.
            if (answerExport == null) return
            // Only an assistant message can be saved; an unknown id or a user message makes this a
            // no-op.
            val answer =
                uiState.value.messages.firstOrNull {
                    it.id == messageId && it.role == ChatRole.ASSISTANT
                } ?: return
            // A turn with no question still gets a title, built from an empty question.
            val question = questionOf(answer.turnId).orEmpty()
            val title = ExportFileName.titleFrom(question)
            scope.launch {
                val includeSources = settingsStore.get().exportIncludeSources
                val saveDocument =
                    AskDialogState.SaveDocument(
                        messageId = messageId,
                        defaultTitle = title,
                        includeSources = includeSources,
                        askedForPdf = askedForPdf,
                        from = from,
                    )
                // The save panel replaces whatever dialog was open in that workspace.
                updateLocal(workspaceId) { it.copy(dialog = saveDocument) }
            }
        }

        /**
         * Applies [transform] to the open save document panel, if it is showing; a no-op
         * once it is gone.
         */
        private fun updateSaveDocument(
            workspaceId: WorkspaceId,
            transform: (AskDialogState.SaveDocument) -> AskDialogState.SaveDocument,
        ) = updateLocal(workspaceId) { state ->
            val panel = state.dialog as? AskDialogState.SaveDocument
            // When another dialog or none is showing, the state is returned unchanged.
            if (panel == null) state else state.copy(dialog = transform(panel))
        }

        /** Saves the answer of the open save document panel to a file. */
        private fun saveDocument(workspaceId: WorkspaceId) {
            val export = answerExport ?: return
            val panel = localFor(workspaceId).dialog as? AskDialogState.SaveDocument ?: return
            // A panel that cannot save yet, or that already holds a saved file, never starts
            // another save.
            if (!panel.canSave || panel.savedFile != null) return
            val answer = uiState.value.messages.firstOrNull { it.id == panel.messageId } ?: return
            // Update the panel synchronously, before launching the coroutine, so a second
            // request cannot start the save twice.
            updateSaveDocument(workspaceId) { it.saveDocumentState() }
            scope.launch {
                panel.runSaveDocument(export, answer, this@AskViewModel, workspaceId)
            }
        }

        /** Runs [show] on the file saved from the open save document panel, if any. */
        private fun showSavedDocument(
            workspaceId: WorkspaceId,
            show: suspend (AnswerExporter, Path) -> Boolean,
        ) {
            val export = answerExport ?: return
            // Nothing happens until a save has produced a file.
            val file = (localFor(workspaceId).dialog as? AskDialogState.SaveDocument)?.savedFile ?: return
            scope.launch { this@AskViewModel.runShowSavedDocument(show, export, file, workspaceId) }
        }

        /** Applies [transform] to the given workspace's local state. */
        private fun updateLocal(
            workspaceId: WorkspaceId,
            transform: (LocalState) -> LocalState,
        ) {
            // MutableStateFlow.update retries on contention, so transform may run more than once
            // and must not have side effects.
            locals.update { current ->
                val local = current[workspaceId] ?: LocalState()
                // A missing entry is filled with the defaults before transform, and the result is
                // always stored back.
                current + (workspaceId to transform(local))
            }
        }

        /**
         * Drops the decrypted content held in the local state of every workspace other
         * than [activeWorkspaceId], so it does not linger in memory.
         */
        private fun dropStaleExcerpts(activeWorkspaceId: WorkspaceId) {
            // The active workspace and entries without decrypted content keep the same instance,
            // so only stale workspaces change.
            locals.update { current ->
                current.mapValues { (id, local) ->
                    if (id == activeWorkspaceId || !local.holdsDecryptedContent()) {
                        local
                    } else {
                        // Only the content fields are cleared; scope, run state and draft are
                        // kept.
                        local.copy(
                            passages = emptyMap(),
                            citationPopover = null,
                            hiddenDetails = emptyMap(),
                            // Close a panel that holds decrypted text; other dialogs stay.
                            dialog =
                                when (val d = local.dialog) {
                                    is AskDialogState.Hidden, is AskDialogState.SaveDocument -> null
                                    else -> d
                                },
                        )
                    }
                }
            }
        }

        /** Whether this workspace's local state holds decrypted content worth dropping. */
        private fun LocalState.holdsDecryptedContent(): Boolean =
            passages.isNotEmpty() ||
                citationPopover != null ||
                hiddenDetails.isNotEmpty() ||
                dialog is AskDialogState.Hidden ||
                dialog is AskDialogState.SaveDocument

        /** Pre-selects a single brain for the Ask scope. */
        fun preselectBrain(brainId: BrainId) = preselectBrains(listOf(brainId))

        /** Pre-selects several brains at once for the Ask scope. */
        fun preselectBrains(brainIds: List<BrainId>) {
            scope.launch { runPreselectBrains(brainIds, this@AskViewModel) }
        }

        /**
         * Scopes Ask to a single document within a brain. If the brain belongs to a
         * workspace other than the active one, it switches to that workspace first, then
         * applies the scope there.
         */
        fun preselectDocument(
            brainId: BrainId,
            documentId: DocumentId,
        ) {
            scope.launch {
                // Resolve the owning workspace from the brain, switching first if it
                // lives elsewhere.
                val brain = runCatching { brainRepository.getBrain(brainId) }.getOrNull() ?: return@launch
                if (brain.workspaceId != activeWorkspaceId) {
                    // If the switch fails, the scope is not applied, so it never lands on a
                    // workspace that did not become active.
                    runCatching { workspaceSession.switchTo(brain.workspaceId) }.onFailure { return@launch }
                }
                // An in-flight run keeps its execution state and draft.
                dismissOpenRunPrompt(brain.workspaceId)
                // The scope is written to the brain's workspace, which after a successful switch
                // is the active one.
                updateLocal(brain.workspaceId) {
                    it.copy(
                        highlightedChatMessageId = null,
                        scopedBrainIds = listOf(brainId),
                        scopedDocumentIds = listOf(documentId),
                        allDocuments = true,
                        executionState = if (it.running) it.executionState else AskExecutionState.Idle,
                        currentAssistantDraft = if (it.running) it.currentAssistantDraft else null,
                    )
                }
            }
        }
    }
