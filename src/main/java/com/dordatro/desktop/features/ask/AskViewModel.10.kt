package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.prompt.RunPromptAnswer
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ChoiceSelection
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.ui.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AskViewModel(
    private val scope: CoroutineScope,
    private val sendChatMessage: SendChatMessageUseCase,
    private val settingsStore: SettingsStore,
    private val citationPreview: CitationPreviewService,
    private val logger: Logger,
    private val uiState: StateFlow<AskUiState>,
) {
    private var turnJob: Job? = null

    // ---- Grounded-mark passage resolution -----------------------------------
    //
    // The source passage of each citation is prefetched once per loaded
    // assistant turn and cached into `passages`. Turns without citations are
    // skipped, and so are turns whose cached passages are already decided.
    // A turn's passages are stored only when every citation resolved.
    internal suspend fun loadPassages(
        messages: List<ChatMessageWithCitations>,
    ) {
        val workspaceId = getActiveWorkspaceId()
        // The loaded snapshot is read once, before any source work.
        val loaded = localFor(workspaceId).passages
        val loadedPassages = LinkedHashMap<ChatMessageId, List<CitationPassage>>()
        messages.forEach { message ->
            currentCoroutineContext().ensureActive()
            if (message.message.role != ChatRole.ASSISTANT ||
                message.citations.isEmpty() ||
                isDecided(loaded[message.message.id])
            ) return@forEach
            // Each citation of the turn resolves concurrently. A failure yields null instead of
            // throwing, so one bad citation never cancels its siblings. Cancellation still cancels
            // them all.
            val resolved = coroutineScope {
                message.citations.map { citation ->
                    async { resolvePassage(citation) }
                }.awaitAll()
            }
            // The turn is stored only when every citation resolved. A partial result is dropped,
            // so the turn is still undecided and is fetched again on the next load.
            if (resolved.all { it != null }) {
                loadedPassages[message.message.id] = resolved.filterNotNull()
            }
        }
        if (loadedPassages.isEmpty()) return
        // A load cancelled after the last fetch writes nothing.
        currentCoroutineContext().ensureActive()
        // This merges into the current passages rather than the earlier snapshot, so entries
        // written meanwhile survive. A message id present in both takes the new list.
        updateLocal(workspaceId) {
            it.copy(
                passages = it.passages + loadedPassages,
            )
        }
    }

    internal suspend fun resolvePassage(
        citation: MessageCitation,
    ): CitationPassage? {
        val preview = try {
            citationPreview.preview(citation)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only the exception's class name is logged, not its message.
            logger.warn(
                "ask_passage_prefetch_failed",
                "cause" to cause::class.simpleName,
            )
            return null
        }
        return CitationPassage(
            ordinal = citation.ordinal,
            excerpt = preview.excerpt,
            supportChanged = preview.supportChanged,
        )
    }

    /**
     * Null means the turn was never loaded. An empty list, or one whose rows all lack an excerpt,
     * is also undecided and gets fetched again.
     */
    private fun isDecided(list: List<CitationPassage>?): Boolean {
        if (list == null) return false
        // Settled = produced a row with actual cited text; a row without one
        // counts as not produced.
        return list.any { it.excerpt != null }
    }

    private fun pickChoice(action: AskAction.ChoiceSelected) {
        val workspaceId = getActiveWorkspaceId()
        val active = uiState.value
        // Only the last assistant turn's choices are live.
        val latestAssistant = active.messages.lastOrNull {
            it.role == com.dordatro.desktop.core.domain.chat.ChatRole.ASSISTANT
        } ?: return
        // A pick from an older turn's choices is ignored.
        if (latestAssistant.turnId != action.turnId) return
        // An out-of-range index is ignored.
        val choice = latestAssistant.choices.getOrNull(action.index) ?: return

        // A structured clarification pick: the reply text is rendered locally
        // and the structured selection is sent along with the question.
        val label = Strings.askChoiceReply(action.index + 1, choice.displaySnapshot)
        // The user's reply is appended locally before the question is sent.
        updateLocal(workspaceId) {
            it.copy(
                messages = it.messages + AiMessage(role = "user", text = label),
            )
        }
        sendQuestion(
            label,
            doubleConfirm = true,
            selection = ChoiceSelection(action.turnId, action.index, null),
        )
    }

    private fun retry() {
        val workspaceId = getActiveWorkspaceId()
        // No retry starts while a turn is still running.
        if (turnJob?.isActive == true) return
        // Only a failed or cancelled turn that carries a retry id can be retried.
        val retryId = when (val state = localFor(workspaceId).executionState) {
            is AskExecutionState.Failed -> state.retryTurnId
            is AskExecutionState.Cancelled -> state.retryTurnId
            else -> null
        } ?: return
        questionArriving()
        // questionArriving() runs before the job starts; the double-check
        // setting is read inside the job.
        turnJob = scope.launch {
            val doubleCheck = doubleCheckSetting()
            val question = questionOf(retryId)
            collectExecution(workspaceId, clearComposer = false, doubleCheck = doubleCheck, question = question) {
                sendChatMessage.retry(retryId, doubleConfirm = doubleCheck)
            }
        }
    }

    private suspend fun doubleCheckSetting(): Boolean =
        runCatching { settingsStore.get().doubleCheckAnswers }.getOrDefault(false)

    // ---- Run-scoped structured prompts --------------------------------------

    private fun startNewChat(workspaceId: WorkspaceId) {
        // An open prompt belongs to the run being left behind, so it is
        // dismissed before the chat is reset.
        dismissOpenRunPrompt(workspaceId)
        // The open prompt is answered first because the reset below sets runPrompt to null, which
        // would drop its id without answering it.
        updateLocal(workspaceId) { it.withoutOpenPrompt().copy(
            runId = RunId.newId(), messages = AskUiState().messages, draft = AskUiState().draft,
            executionState = AskExecutionState.Idle, activeTurnId = null, plan = null, citations = emptyList(), runPrompt = null, runThreadId = null,
            selectedThreadId = null, questionArrivingAtMillis = null,
        ) }
    }

    private fun answerRunPrompt(workspaceId: WorkspaceId, promptId: String, choice: String) {
        sendChatMessage.answerPrompt(
            RunPromptAnswer(promptId = promptId, selectedChoice = choice, typedInput = null),
        )
        // The prompt is removed locally only after the answer is sent.
        updateLocal(workspaceId) { it.withoutPrompt(promptId) }
    }

    /** Dismiss whatever prompt is currently open, if any. */
    private fun dismissOpenRunPrompt(workspaceId: WorkspaceId) {
        val open = localFor(workspaceId).runPrompt ?: return
        answerRunPrompt(workspaceId, open.promptId, open.prompt.dismissed)
    }

    private fun showOrDismissRunPrompt(workspaceId: WorkspaceId, event: ChatExecutionEvent.PromptRequested) {
        // The prompt is shown only when its workspace is active and the run's
        // thread is the selected one; otherwise it is dismissed.
        val target = localFor(workspaceId)
        // A prompt for a background workspace or an unselected thread is answered with its
        // dismissed choice instead of being left open.
        if (
            workspaceId != getActiveWorkspaceId() || target.runThreadId != target.selectedThreadId
        ) {
            sendChatMessage.answerPrompt(
                RunPromptAnswer(
                    promptId = event.promptId,
                    selectedChoice = event.prompt.dismissed,
                    typedInput = null,
                ),
            )
            return
        }
        updateLocal(workspaceId) { transition ->
            transition.copy(
                runPrompt = RunPromptUi(
                    promptId = event.promptId,
                    prompt = event.prompt,
                )
            )
        }
    }
}
