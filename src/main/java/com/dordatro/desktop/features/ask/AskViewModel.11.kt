package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.SendChatEvent
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageEvent
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AskViewModel(
    private val clock: Clock,
    private val logger: Logger,
    private val answerTimer: Boolean = false,
) {
    private var sentAt: Instant? = null
    private var sentJob: UsageEvent.Job? = null
    private val locals = MutableStateFlow<Map<WorkspaceId, LocalState>>(emptyMap())
    private var turnJob: Job? = null
    private var currentTurnWorkspaceId: WorkspaceId? = null
    private var currentTurnRoute: AiRoute? = null
    private var currentTurnId: ChatTurnId? = null
    private var currentTurnQuestion: String? = null

    /**
     * Dismisses the open run prompt of every workspace other than [activeWorkspaceId].
     */
    private fun dismissRunPromptsOutside(activeWorkspaceId: WorkspaceId) {
        // Filtering builds a new map first, so updates made while dismissing do not disturb this
        // iteration.
        locals.value
            .filter { (id, state) -> id != activeWorkspaceId && state.runPrompt != null }
            .keys
            .forEach { dismissOpenRunPrompt(it) }
    }

    private fun ChatExecutionEvent.isTerminal(): Boolean =
        this is ChatExecutionEvent.Completed ||
            this is ChatExecutionEvent.CompletedWithoutSources ||
            this is ChatExecutionEvent.Failed ||
            this is ChatExecutionEvent.NeedsInput ||
            this is ChatExecutionEvent.LimitReached

    private fun stop() {
        val job = turnJob
        // A missing or already finished job makes this a no-op, so calling stop twice changes
        // nothing the second time.
        if (job == null || !job.isActive) return
        // Falls back to the active workspace when no turn workspace has been recorded.
        val workspaceId = currentTurnWorkspaceId ?: getActiveWorkspaceId()
        val turnId = currentTurnId
        job.cancel()
        // Cancelling the turn also clears its run prompt and settles the stopped turn's activity.
        updateLocal(workspaceId) {
            it.copy(
                runPrompt = null,
                runPromptOpen = false,
                activity = it.activity?.let { activity ->
                    if (activity.turnId == turnId) activity.copy(finishedAtMillis = clock.millis()) else activity
                },
            )
        }
        if (getResolvedRoute() == AiRoute.DORDATRO_AI) refreshUsage(workspaceId)
    }

    private suspend fun collectExecution(
        workspaceId: WorkspaceId,
        clearComposer: Boolean,
        doubleCheck: Boolean,
        question: String?,
        start: () -> Flow<SendChatEvent>,
    ) {
        // Each send overwrites all per-turn fields, so they always describe the latest turn only.
        sentAt = clock.instant()
        sentJob = question?.let { jobOf(it) }
        currentTurnWorkspaceId = workspaceId
        currentTurnRoute = getResolvedRoute()
        // Until Accepted arrives the turn id stays null, so a stop or settle before then only
        // finishes an activity whose turn id is also null.
        currentTurnId = null
        currentTurnQuestion = question

        updateLocal(workspaceId) {
            it.copy(
                executionState = AskExecutionState.Retrieving(),
                sourcesState = AskSourcesState.Retrieving,
                sourceSummary = null,
                timeline = emptyList(),
                compactionPending = false,
                allowOverQuotaInSession = it.allowOverQuotaInSession || doubleCheck,
                executionError = null,
            )
        }
        try {
            start().collect { event ->
                when (event) {
                    is SendChatEvent.Accepted -> {
                        currentTurnId = event.turnId
                        updateLocal(workspaceId) {
                            it.copy(
                                activeThreadId = event.threadId,
                                composerText = if (clearComposer) "" else it.composerText,
                                activity = it.activity?.copy(turnId = event.turnId, threadId = event.threadId),
                                threadId = event.threadId,
                            )
                        }
                    }
                    is SendChatEvent.Execution -> {
                        reduceExecution(workspaceId, event.event)
                    }
                    is SendChatEvent.Timed -> {
                        // Answer timings are only recorded while the answer timer is enabled.
                        if (answerTimer) {
                            val timing = AnswerTimingUi(event.sendToVisibleMs, event.modelRequests)
                            updateLocal(workspaceId) { state ->
                                state.copy(
                                    answerTimings = newest(
                                        state.answerTimings + (event.turnId to timing),
                                        50,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        } catch (error: ChatException) {
            logger.warn("ask_send_failed", "code" to error.error.code, "route" to getResolvedRoute()?.name)
            updateLocal(workspaceId) {
                val isDordatroAi = getResolvedRoute() == AiRoute.DORDATRO_AI
                it.copy(
                    inlineNotices = it.inlineNotices + error.error.toAskInlineNoticeUi(
                        actionAllowed = !isDordatroAi || it.usage?.canAskDordatroNow != false,
                    ),
                    executionState = AskExecutionState.Failed(error = error.error),
                    compactionPending = false,
                )
            }
        } finally {
            // This also runs when the job is cancelled by stop, so the patience flag is cleared
            // however the turn ends.
            updateLocal(workspaceId) { state ->
                state.copy(activity = state.activity?.copy(receivingPatienceArmed = false))
            }
            // A turn that ends while still retrieving or generating never reached a terminal event,
            // so it is settled here and the usage meter is refreshed.
            val executionState = localFor(workspaceId).executionState
            // Failed and other states are left untouched here, so a failure recorded by the catch
            // block stays visible.
            if (executionState is AskExecutionState.Retrieving || executionState is AskExecutionState.Generating) {
                val turnId = currentTurnId
                updateLocal(workspaceId) { state ->
                    state.copy(
                        executionState = AskExecutionState.Ready,
                        activity = state.activity?.let { activity ->
                            if (activity.turnId == turnId) activity.copy(finishedAtMillis = clock.millis()) else activity
                        },
                    )
                }
                if (getResolvedRoute() == AiRoute.DORDATRO_AI) refreshUsage(workspaceId)
            }
        }
    }

}
