package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class AskViewModel(
    private val scope: CoroutineScope,
    /** The chat backend that threads, answers and pins are read from and written to. */
    private val chatRepository: ChatRepository,
    /** Cancels an in-flight run before a transition, such as the thread being deleted. */
    private val runLifecycle: RunLifecycle?,
    private val questionComing: (() -> Unit)?,
    internal val journey: UsageReporter,
) {

    /** Whether the last chat-pin attempt hit the pin limit (drives the pin notice). */
    private val pinLimitReached = MutableStateFlow(false)

    val uiState: StateFlow<AskUiState>

    /** Routes each [AskAction] to its state change or side effect. */
    fun onAction(action: AskAction) {
        // The workspace is read once, so the coroutines launched below act on the workspace that
        // was active when the action arrived, even if the active workspace changes before they
        // finish.
        val ws = getActiveWorkspaceId()
        when (action) {
            is AskAction.ComposerChanged -> {
                // Real text in the composer signals that a question is on its way.
                if (action.text.isNotBlank()) questionComing?.invoke()
                updateLocal(ws) { it.copy(composer = action.text) }
            }
            AskAction.SendClicked -> send()
            AskAction.StopClicked -> stop()
            AskAction.RetryClicked -> retry()
            is AskAction.TryAgainClicked ->
                tryAgain(action.turnId)
            is AskAction.DoubleCheckClicked ->
                tryAgain(action.turnId, doubleCheck = true)
            is AskAction.AnswerRated ->
                rateAnswer(action.messageId, action.rating)
            is AskAction.AnswerFeedbackReasonPicked ->
                pickFeedbackReason(action.messageId, action.reason)
            is AskAction.AnswerFeedbackNoteSent ->
                sendFeedbackNote(action.messageId, action.text)
            AskAction.NewChatClicked -> startNewChat(ws)
            is AskAction.SaveDocumentClicked ->
                openSaveDocument(ws, action.messageId, action.from)
            is AskAction.SaveDocumentTitleChanged ->
                updateSaveDocument(ws) { it.copy(title = action.value) }
            is AskAction.SaveDocumentSourcesToggled ->
                updateSaveDocument(ws) { sd ->
                    val current = effectiveSelectedSourceIds(sd)
                    // This toggles one ordinal in the set. For example, {1, 3} becomes {1} when 3
                    // is toggled, or {1, 2, 3} when 2 is toggled.
                    val next = if (action.ordinal in current) current - action.ordinal else current + action.ordinal
                    // sourcesTouched records that the user has edited the selection by hand.
                    sd.copy(selectedSourceIds = next, sourcesTouched = true)
                }
            AskAction.SaveDocumentConfirmed -> saveDocument(ws)
            AskAction.SavedDocumentOpenClicked -> showSavedDocument(ws) { jobs, path ->
                jobs.openDocument(path)
            }
            AskAction.SavedDocumentRevealClicked -> showSavedDocument(ws) { jobs, path ->
                jobs.revealInFinder(path)
            }
            is AskAction.JobPromptClicked -> openJobPrompt(ws, action)
            is AskAction.HomeQuestionEntered -> openHomeQuestion(ws, action.text)
            AskAction.QuestionComing -> questionArriving()
            is AskAction.ThreadSelected -> selectThread(action.id)
            is AskAction.BrainToggled -> toggleBrain(action.id)
            is AskAction.DocumentToggled -> toggleDocument(action.id)
            AskAction.DocumentSelectionCleared -> {
                // Clearing the documents also lifts the limit to selected documents, so the
                // thread's scope is not left limited to an empty set.
                updateLocal(ws) { it.copy(selectedDocumentBrainIds = emptySet(), isLimitedToSelectedDocuments = false) }
                persistThreadScope(ws)
            }
            is AskAction.RenameThreadClicked -> {
                // If the id is not in the current thread list, no dialog opens.
                val thread = uiState.value.threads.find { it.id == action.id }
                if (thread != null) updateLocal(ws) { it.copy(dialog = AskDialogState.RenameThread(thread.id, thread.title)) }
            }
            is AskAction.RenameThreadConfirmed -> scope.launch {
                runCatchingChat(ws) { chatRepository.renameThread(action) }
                // The dialog closes once the rename attempt has run.
                updateLocal(ws) { it.copy(dialog = null) }
            }
            is AskAction.DeleteThreadClicked -> {
                val thread = uiState.value.threads.find { it.id == action.id }
                if (thread != null) updateLocal(ws) { it.copy(dialog = AskDialogState.DeleteThread(thread.id, thread.title)) }
            }
            is AskAction.RunPromptAnswered -> answerRunPrompt(ws, action.promptId, action.choice)
            is AskAction.DeleteThreadConfirmed -> scope.launch {
                // Dismiss any open run prompt before its thread goes away.
                dismissOpenRunPrompt(ws)
                // Cancel an in-flight run over this thread before the thread is deleted.
                val running = localFor(ws).executionState
                // The cancel check applies only while a run is retrieving or generating. In any
                // other state the thread is deleted directly.
                if (running is AskExecutionState.Retrieving ||
                    running is AskExecutionState.Generating
                ) {
                    // Only a run over the thread being deleted is cancelled. A run over another
                    // thread keeps going, and nothing is cancelled when runLifecycle is null.
                    if (localFor(ws).selectedThreadId == action.id) {
                        runLifecycle?.beforeTransition(ws, LifecycleCancelReason.THREAD_DELETED)
                    }
                }
                runCatchingChat(ws) { chatRepository.deleteThread(action) }
                // The selection is cleared only when the deleted thread was the selected one. Any
                // other selection is kept.
                updateLocal(ws) { state ->
                    state.copy(
                        dialog = null,
                        selectedThreadId = if (state.selectedThreadId == action.id) null else state.selectedThreadId,
                    )
                }
            }
            is AskAction.CitationClicked -> openCitation(action)
            is AskAction.SourcesOpened -> {
                updateLocal(ws) { it.copy(sourcesOpenedForMessageId = action.messageId) }
                loadSourceDatings(ws, action.messageId)
            }
            AskAction.SourcesClosed ->
                updateLocal(ws) { it.copy(sourcesOpenedForMessageId = null) }
            is AskAction.RevealDocumentClicked ->
                revealCitedDocument(ws, action.messageId, action.ordinal)
            AskAction.DialogDismissed -> updateLocal(ws) {
                it.copy(dialog = null)
            }
            is AskAction.ChatPinToggled -> scope.launch {
                val outcome = runCatching {
                    chatRepository.setChatPinned(action.brainId, action.threadId, action.pinned)
                }.getOrNull()
                // A failed call gives a null outcome, so a failure clears the notice just as any
                // outcome other than LimitReached does.
                pinLimitReached.value = outcome == ChatPinOutcome.LimitReached
            }
            AskAction.PinNoticeDismissed -> pinLimitReached.value = false
            is AskAction.HiddenDetailsClicked ->
                updateLocal(ws) { it.copy(showSourceDetails = true) }
            // Dismissing an error also clears warmingUp, so the view goes back to idle.
            AskAction.ErrorDismissed ->
                updateLocal(ws) { it.copy(executionState = AskExecutionState.Idle, warmingUp = false) }
            AskAction.ProviderStateRefreshRequested -> refreshProviderState()
            // This records the banner shown now. Nothing happens when no banner is showing.
            AskAction.UsageBannerDismissed ->
                uiState.value.usageBanner?.let { banner ->
                    updateLocal(ws) { it.copy(dismissedUsageBanner = banner) }
                }
            is AskAction.FirstRunStarted -> startFirstRun(action)
            AskAction.StartTrialClicked -> scope.launch { startTrialAndSend() }
            AskAction.TrialGateDismissed -> updateLocal(ws) { it.copy(trialGate = null) }
            AskAction.SignInClicked -> scope.launch { signInAndContinue() }
            AskAction.ReopenSignIn -> scope.launch { reopenSignIn() }
            AskAction.CancelSignIn -> cancelSignInAttempt()
            // An upgrade click is tracked only while the run has failed and limitUpgradeFor yields
            // a value for that error.
            AskAction.LimitUpgradeClicked -> {
                (localFor(ws).executionState as? AskExecutionState.Failed)
                    ?.let { limitUpgradeFor(uiState.value, it.error) }
                    ?.let { m -> journey.track(UsageEvent.AskLimitUpgradeClicked(m)) }
            }
            AskAction.SignInGateDismissed -> updateLocal(ws) { it.copy(signInGate = null) }
            // Dismissing the coach also sets paywallSoftened.
            AskAction.CoachDismissed -> updateLocal(ws) { it.copy(coach = null, paywallSoftened = true) }
            AskAction.GrowPromptAddFolder -> { journey.track(UsageEvent.BrainGrowPromptClicked); updateLocal(ws) { it.copy(threadGrowPrompt = false) } }
            AskAction.GrowPromptDismissed -> updateLocal(ws) { it.copy(threadGrowPrompt = false) }
            is AskAction.ChoiceSelected -> pickChoice(action)
        }
    }

}
