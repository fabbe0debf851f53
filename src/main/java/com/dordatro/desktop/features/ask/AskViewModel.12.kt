package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerDegraded
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AskViewModel(
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val startTrial: (suspend () -> TrialStart)? = null,
    private val accountPlan: Flow<AskAccountPlan?>? = null,
    private val refreshAccountPlan: (suspend () -> Unit)? = null,
    private val logger: Logger,
    internal val journey: UsageReporter,
) {

    // When the current question was sent and as which job, for the answered/failed usage events.
    private var sentAt: Instant? = null
    private var sentJob: UsageEvent.Job? = null

    // The turn the running execution belongs to.
    private var currentTurnId: ChatTurnId? = null
    /**
     * Kept so a failure can offer a trial that answers this question. The route is used for the
     * failure log.
     */
    private var currentTurnQuestion: String? = null
    private var currentTurnRoute: AiRoute? = null

    // Answer-quality marks, per turn.
    private val uncheckedTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())
    private val checkFailedTurns = MutableStateFlow<Set<ChatTurnId>>(emptySet())
    /** The degradation reason name, keyed by turn; only the newest 20 are kept. */
    private var degradedByTurn: Map<ChatTurnId, String> = mapOf()

    private val _uiState: MutableStateFlow<AskUiState> = MutableStateFlow(AskUiState())
    val uiState: StateFlow<AskUiState> = _uiState

    /**
     * workspaceId may differ from the workspace on screen. Every update goes to that workspace's
     * own state.
     */
    private fun reduceExecution(workspaceId: WorkspaceId, event: ChatExecutionEvent) {
        // Activity is reduced for every event before the phase switch, stamped with the injected
        // clock.
        updateLocal(workspaceId) { it.copy(activity = RunActivity.reduce(it.activity, event, clock.instant())) }
        when (event) {
            ChatExecutionEvent.RetrievalStarted -> updateLocal(workspaceId) { it.copy(phase = AskPhase.Retrieving) }
            is ChatExecutionEvent.RetrievalCompleted -> {
                val summary = event.summary
                val turnId = currentTurnId
                // A summary that arrives with no running turn is dropped, because retrievals are
                // keyed by turn.
                if (summary != null && turnId != null) {
                    updateLocal(workspaceId) { it.copy(retrievals = it.retrievals + (turnId to summary)) }
                }
            }
            ChatExecutionEvent.GenerationStarted -> updateLocal(workspaceId) { it.copy(phase = AskPhase.Generating) }
            is ChatExecutionEvent.TextDelta -> updateLocal(workspaceId) {
                it.copy(streamedAnswer = it.streamedAnswer + event.text)
            }
            is ChatExecutionEvent.Completed, is ChatExecutionEvent.CompletedWithoutSources -> {
                // Hidden details are only shown for the workspace on screen.
                val hidden = (event as? ChatExecutionEvent.Completed)?.hidden
                    ?.takeIf { workspaceId == activeWorkspaceId }
                val turnId = currentTurnId
                updateLocal(workspaceId) {
                    it.copy(phase = AskPhase.Answered, hiddenDetails = hidden, answeredTurnId = turnId)
                }
                // Usage is re-read only for the DORDATRO_AI route. This happens after every outcome
                // that ends or pauses a run: answered, failed, needs input, or limit reached.
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
                // Whole seconds, truncated: a reply 2.9 s after sending reports 2. With no send
                // time it reports 0.
                val seconds = sentAt?.let { Duration.between(it, clock.instant()).seconds } ?: 0L
                val check = (event as? ChatExecutionEvent.Completed)?.check
                val degraded = (event as? ChatExecutionEvent.Completed)?.degraded
                // Only a sourced answer that was not degraded may lead to the grow prompt.
                if (event is ChatExecutionEvent.Completed && degraded == null && turnId != null) {
                    // Launched without waiting, so the answered state and usage event below do not
                    // wait on the prompt.
                    scope.launch { offerGrowPrompt(workspaceId, turnId) }
                }
                // A NOT_CHECKED check result marks the turn unchecked. A degradation reason of
                // UNCHECKED marks it check-failed instead. One answer can carry both.
                if (check == AnswerCheck.NOT_CHECKED && turnId != null) {
                    uncheckedTurns.update { it + turnId }
                }
                if (degraded == AnswerDegraded.UNCHECKED && turnId != null) {
                    checkFailedTurns.update { it + turnId }
                }
                if (degraded != null && turnId != null) {
                    // Unlike the two sets, this map is capped, so old turns lose their reason.
                    degradedByTurn = newest(degradedByTurn + (turnId to degraded.name), 20)
                }
                journey.track(
                    UsageEvent.QuestionAnswered(
                        resolvedRoute?.name,
                        seconds,
                        event is ChatExecutionEvent.Completed,
                        check?.let { it == AnswerCheck.CHECKED },
                        degraded?.name,
                        sentJob,
                    ),
                )
            }
            is ChatExecutionEvent.Failed -> {
                // The log uses the turn's own route, while the usage event uses resolvedRoute.
                logger.warn(
                    "ask_answer_failed",
                    "code" to reportCode(event.error),
                    "route" to currentTurnRoute?.name,
                    "http_status" to httpStatus(event.error),
                    "error_class" to errorClass(event.error),
                    "provider" to currentTurnRoute?.let(::reportProvider),
                    "model" to currentTurnRoute?.let(::reportModel),
                    "failure_stage" to failureStage(event.error),
                )
                // Plain failures carry no bound. Only a run limit reports one.
                journey.track(UsageEvent.QuestionFailed(reportCode(event.error), null, resolvedRoute?.name, sentJob))
                val failure = event.error.toAskUiError()
                // A limit the plan could lift: re-read the plan so the upgrade offer is current.
                if (failure.upgradeableLimit() != null) {
                    refreshAccountPlan?.let { refresh -> scope.launch { refresh() } }
                }
                // Keep the question so a started trial can answer it instead of dropping it.
                val kept = if (failure == AskUiError.AiNotEntitled && startTrial != null) {
                    // A kept question needs three things: the failure is AiNotEntitled, a trial
                    // can be started, and the current plan says the account is eligible. If the
                    // plan is unknown (null), the question is dropped.
                    if (uiState.value.accountPlan?.trialEligible == true) {
                        // Falls back to looking up the question by turn id when the question text
                        // was not kept.
                        currentTurnQuestion ?: questionOf(currentTurnId)
                    } else {
                        null
                    }
                } else {
                    null
                }
                // Every failure writes trialPromptedQuestion, so a question kept by an earlier
                // failure is cleared when the new one is not trial-eligible.
                updateLocal(workspaceId) {
                    it.copy(
                        phase = AskPhase.Failed,
                        runError = failure,
                        trialPromptedQuestion = kept,
                        failedAt = clock.instant(),
                    )
                }
                if (kept != null) {
                    journey.track(UsageEvent.TrialPromptShown)
                }
                if (failure.isDeviceRefusal) {
                    readDeviceStanding()
                }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
            is ChatExecutionEvent.SourcesChanged -> Unit
            is ChatExecutionEvent.PromptRequested -> showOrDismissRunPrompt(workspaceId, event)
            is ChatExecutionEvent.RunStarted,
            is ChatExecutionEvent.PlanUpdated,
            is ChatExecutionEvent.CapabilityStarted,
            is ChatExecutionEvent.CapabilityProgress,
            is ChatExecutionEvent.CapabilityCompleted,
            is ChatExecutionEvent.EvidenceUpdated,
            -> updateLocal(workspaceId) { it.copy(phase = AskPhase.Running) }
            // Drafting shares the Verifying phase. The UI has no separate drafting state.
            ChatExecutionEvent.VerificationStarted, ChatExecutionEvent.DraftingStarted ->
                updateLocal(workspaceId) { it.copy(phase = AskPhase.Verifying) }
            is ChatExecutionEvent.NeedsInput -> {
                updateLocal(workspaceId) { it.copy(phase = AskPhase.NeedsInput) }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
            is ChatExecutionEvent.LimitReached -> {
                logger.warn(
                    "ask_run_limit_reached",
                    "route" to resolvedRoute?.name,
                    "bound" to event.bound,
                    "profile" to localFor(workspaceId).activity?.profile,
                    "documents" to uiState.value.scopeDocumentCount?.let { ReportContext.countBucket(it) },
                )
                // The "agent_" prefix keeps run-limit codes apart from codes produced by
                // reportCode.
                journey.track(
                    UsageEvent.QuestionFailed("agent_" + event.limit, event.bound, resolvedRoute?.name, sentJob),
                )
                updateLocal(workspaceId) {
                    it.copy(
                        phase = AskPhase.Failed,
                        runError = AskUiError.RunLimitReached(event.limit, event.bound),
                        failedAt = clock.instant(),
                    )
                }
                if (resolvedRoute == AiRoute.DORDATRO_AI) {
                    refreshUsage(workspaceId)
                }
            }
        }
    }
}
