package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.core.settings.AppSettings
import java.time.Clock
import java.time.Instant
import kotlin.jvm.internal.Ref

class AskViewModel(
    private val clock: Clock,
    private val runPromptTexts: RunPromptTexts,
) {

    private var currentTurnId: ChatTurnId? = null
    private var sentAt: Instant? = null

    // A running ask keeps its execution state and draft when the user switches threads.
    private fun selectThreadState(threadId: ChatThreadId, current: LocalState): LocalState =
        if (current.running) {
            // While running, only the selection and the error change; the draft and execution
            // state stay with the run.
            current.copy(selectedThreadId = threadId, askError = null)
        } else {
            current.copy(
                selectedThreadId = threadId,
                executionState = AskExecutionState.Idle,
                currentAssistantDraft = null,
                askError = null,
            )
        }

    private fun runInProgressState(current: LocalState): LocalState =
        current.copy(askError = AskUiError.RunInProgress)

    private fun validationErrorState(validationError: AskUiError, current: LocalState): LocalState =
        current.copy(askError = validationError)

    // Holds the question back until the user has signed in.
    private fun signInOfferedState(question: String, current: LocalState): LocalState =
        current.copy(pendingQuestion = question, signInGateUi = SignInGateUi.Offered)

    private fun passagesLoadedState(
        batch: Map<ChatMessageId, List<CitationPassage>>,
        current: LocalState,
    ): LocalState =
        current.copy(passages = current.passages + batch)

    private fun pickedChoiceState(reply: String, current: LocalState): LocalState =
        current.copy(pickedChoice = reply)

    // Only the prompt that was answered is closed; a newer prompt stays open.
    private fun answeredRunPromptState(promptId: String, current: LocalState): LocalState =
        if (current.runPrompt?.promptId == promptId) current.copy(runPrompt = null) else current

    private fun runPromptShownState(event: ChatExecutionEvent.PromptRequested, current: LocalState): LocalState =
        current.copy(
            runPrompt = RunPromptUi(
                event.promptId,
                event.prompt,
                runPromptTexts.of(event.prompt),
                current.runThreadId,
            ),
        )

    private fun stopState(turnId: ChatTurnId?, current: LocalState): LocalState = current.copy(
        executionState = if (turnId != null) AskExecutionState.Cancelled(turnId) else AskExecutionState.Idle,
        currentAssistantDraft = null,
        activity = current.activity?.ended(ActivityPhase.STOPPED, clock.instant()),
    )

    // The run is executed on the thread that is selected when it starts.
    private fun collectStartState(doubleCheck: Boolean, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Retrieving,
        currentAssistantDraft = null,
        askError = null,
        activity = RunActivity(
            turnId = null,
            threadId = current.selectedThreadId,
            sentAt = sentAt,
            doubleCheck = doubleCheck,
        ),
        runThreadId = current.selectedThreadId,
    )

    private fun collectFailedState(error: ChatException, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Failed(error.error.toAskUiError(), currentTurnId),
    )

    private fun clearRunPromptState(current: LocalState): LocalState =
        if (current.runPrompt == null) current else current.copy(runPrompt = null)

    private fun collectStopState(turnId: ChatTurnId?, current: LocalState): LocalState = current.copy(
        executionState = if (turnId != null) AskExecutionState.Cancelled(turnId) else AskExecutionState.Idle,
        currentAssistantDraft = null,
        activity = current.activity?.ended(ActivityPhase.STOPPED, clock.instant()),
    )

    // Folds the event into the live activity; a terminal event also closes any open prompt.
    private fun reduceActivityState(event: ChatExecutionEvent, current: LocalState): LocalState {
        // With no live activity, one is built from the run's thread, not the selected one, so
        // events still land on the right thread after a thread switch.
        val activity = current.activity ?: RunActivity(
            turnId = currentTurnId,
            threadId = current.runThreadId,
        )
        // A non-terminal event leaves any open prompt as it is.
        val prompt = current.runPrompt?.takeUnless { isTerminal(event) }
        return current.copy(
            activity = ActivityReducer.reduce(activity, event, clock.instant()),
            runPrompt = prompt,
        )
    }

    private fun retrievingResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Retrieving)

    private fun retrievalSummaryState(turnId: ChatTurnId?, summary: RetrievalSummary, current: LocalState): LocalState =
        current.copy(retrievalSummaries = current.retrievalSummaries + (turnId to summary))

    private fun generatingState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Generating, currentAssistantDraft = "")

    private fun textDeltaState(event: ChatExecutionEvent.TextDelta, current: LocalState): LocalState =
        current.copy(
            currentAssistantDraft = current.currentAssistantDraft.orEmpty() + event.text,
        )

    private fun hiddenDetailsState(hiddenDetails: HiddenDetails?, turnId: ChatTurnId?, current: LocalState): LocalState =
        current.copy(
            executionState = AskExecutionState.Idle,
            currentAssistantDraft = null,
            hiddenDetails = if (hiddenDetails != null && turnId != null) {
                (current.hiddenDetails + (turnId to hiddenDetails)).newest(MAX_HIDDEN_DETAILS)
            } else {
                current.hiddenDetails
            },
        )

    // A kept question is parked behind the trial offer; otherwise the run fails.
    private fun keptOrFailedState(kept: String?, failure: AskUiError, current: LocalState): LocalState =
        if (kept != null) {
            current.copy(
                executionState = AskExecutionState.Idle,
                pendingQuestion = kept,
                trialGateUi = TrialGateUi.Offered,
            )
        } else {
            current.copy(executionState = AskExecutionState.Failed(failure, currentTurnId))
        }

    private fun retrievingState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Retrieving)

    private fun generatingResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Generating)

    private fun idleResetState(current: LocalState): LocalState =
        current.copy(executionState = AskExecutionState.Idle, currentAssistantDraft = null)

    private fun limitReachedState(event: ChatExecutionEvent.LimitReached, current: LocalState): LocalState = current.copy(
        executionState = AskExecutionState.Failed(AskUiError.RunLimitReached(event.limit), currentTurnId),
    )

    /** Records [brain] as having been offered the grow prompt; [first] tells whether it was new. */
    private fun growPromptSettings(first: Ref.BooleanRef, brain: String, current: AppSettings): AppSettings {
        // Written through the ref because the return value carries the settings; it is true only
        // when the brain was not yet recorded, and a repeat leaves the settings untouched.
        first.element = brain !in current.growPromptBrainIds
        return if (first.element) {
            current.copy(growPromptBrainIds = current.growPromptBrainIds + brain)
        } else {
            current
        }
    }

    private fun growPromptState(brain: String, turnId: ChatTurnId, current: LocalState): LocalState =
        current.copy(growPrompt = GrowPromptUi(brain, turnId))

    private fun firstRunState(action: AskAction.FirstRunStarted, current: LocalState): LocalState = current.copy(
        trialGateUi = null,
        tourCoach = FirstRunCoach.PointAtCitation,
        firstRunSample = action.sample,
    )

    private fun trialSigningInState(current: LocalState): LocalState =
        current.copy(trialGateUi = TrialGateUi.SigningIn)

    private fun trialGateState(phase: TrialGateUi, current: LocalState): LocalState =
        current.copy(trialGateUi = phase)

    private fun trialStartingState(current: LocalState): LocalState =
        current.copy(trialGateUi = TrialGateUi.Starting("Starting your trial\u2026"))

    private fun trialClearedState(current: LocalState): LocalState =
        current.copy(pendingQuestion = null, trialGateUi = null)

    private fun providerNotConfiguredState(current: LocalState): LocalState =
        current.copy(askError = AskUiError.ProviderNotConfigured)

    private fun signInSigningInState(current: LocalState): LocalState =
        current.copy(signInGateUi = SignInGateUi.SigningIn)

    private fun signInFailedState(current: LocalState): LocalState =
        current.copy(signInGateUi = SignInGateUi.SignInFailed)
}

// Number of finished turns whose hidden details are kept.
private const val MAX_HIDDEN_DETAILS = 50
