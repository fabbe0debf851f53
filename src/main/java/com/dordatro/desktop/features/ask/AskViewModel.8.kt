package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.ActiveRun
import com.dordatro.desktop.core.chat.ChoiceSelection
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AskViewModel(
    private val scope: CoroutineScope,
    private val sendChatMessage: SendChatMessageUseCase,
    private val activeRun: StateFlow<ActiveRun?>? = null,
    // null disables the trial path.
    private val startTrial: (suspend () -> TrialStart?)? = null,
    // null skips the sign-in gate.
    private val signIn: (suspend () -> Boolean?)? = null,
    private val journey: UsageReporter,
) {
    private val providerState: MutableStateFlow<AskProviderState>

    private var turnJob: Job? = null

    private val uiState: StateFlow<AskUiState>

    private var trialGateCheck: Job? = null

    private fun sendQuestion(
        question: String,
        clearComposer: Boolean,
        doubleCheck: Boolean? = null,
        choiceSelection: ChoiceSelection? = null,
    ) {
        val workspaceId = getActiveWorkspaceId()
        val local = localFor(workspaceId)
        val activeJob = turnJob
        // A turn is refused while this model's own job or any run reported through activeRun is
        // still going, so only one turn runs at a time. The busy flag is set instead.
        if (activeJob?.isActive == true || activeRun?.value != null) {
            updateLocal(workspaceId) { it.copy(activeGlobalTurnUi = true) }
            return
        }
        val scopeBrains = local.selectedBrainIds
        // An empty scope is reported before a blank question, so only one error shows at a time.
        val error = when {
            scopeBrains.isEmpty() -> AskUiError.ScopeEmpty
            question.isBlank() -> AskUiError.QuestionBlank
            else -> null
        }
        if (error != null) {
            updateLocal(workspaceId) { it.copy(error = error) }
            return
        }
        questionArriving()
        val knowledgeScope = scopeOf(local) ?: return
        if (signIn != null && providerState.value is AskProviderState.SignInRequired) {
            updateLocal(workspaceId) { it.copy(error = AskUiError.ProviderSignInRequired, question = question) }
            return
        }
        // The trial path applies only when startTrial is provided and the workspace is personal.
        val trialAcquiredAuth = startTrial != null && uiState.value.personalWorkspace
        if (trialAcquiredAuth && providerState.value is AskProviderState.NotConfigured) {
            // A provider check for the trial gate is already running.
            val running = trialGateCheck
            if (running?.isActive == true) return
            trialGateCheck = scope.launch {
                // The provider state is refreshed first, so the trial is offered only if it is
                // still unconfigured.
                providerState.value = resolveProviderState()
                if (providerState.value is AskProviderState.NotConfigured) {
                    updateLocal(workspaceId) { it.copy(trialGateUi = TrialGateUi.Offered, question = question) }
                    journey.track(UsageEvent.TrialPromptShown)
                } else {
                    // Cleared before re-entering, otherwise the check at the top would see this
                    // job as still running and drop the question.
                    trialGateCheck = null
                    sendQuestion(question, clearComposer, doubleCheck, choiceSelection)
                }
            }
            return
        }
        turnJob = scope.launch {
            rememberLastUsedScope(scopeBrains)
            // An explicit doubleCheck argument overrides the stored setting.
            val check = doubleCheck ?: doubleCheckSetting()
            collectExecution(workspaceId, clearComposer, check, question) {
                sendChatMessage.send(
                    workspaceId = workspaceId,
                    threadId = local.selectedThreadId,
                    scope = knowledgeScope,
                    question = question,
                    doubleCheck = check,
                    choiceSelection = choiceSelection,
                )
            }
        }
    }
}
