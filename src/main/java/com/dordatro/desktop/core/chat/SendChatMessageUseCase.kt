/*
 * Runs one chat turn from question to stored outcome and reports progress as a flow of
 * SendChatEvent. send creates a turn and retry reloads an existing one; both check for an active
 * run first, emit Accepted, and build a ChatExecutionRequest with history, prior turns and earlier
 * cited documents. execute starts runAttempt under the WorkspaceRunGovernor lease. runAttempt then
 * collects AgentRunSignal updates from the engine, passes progress through, and hands the terminal
 * outcome to decide and gate, which commit the turn conditionally. Every exit path, whether
 * refused, cancelled, failed or without a terminal signal, settles the turn's stored state and
 * logs timing once.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.agent.prompt.RunPromptAnswer
import com.dordatro.desktop.core.agent.prompt.RunPromptBroker
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.settings.AgentConcurrencyConfig

import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

/**
 * The primary constructor takes an explicit engine, governor and lifecycle epoch. The secondary
 * constructor builds these for callers that only have a ChatExecutionEngine.
 */
class SendChatMessageUseCase(
    internal val chatRepository: ChatRepository,
    engine: AgentRunEngine,
    runGovernor: WorkspaceRunGovernor,
    runLane: WorkspaceLifecycleEpoch,
    internal val logger: Logger,
    internal val config: ChatConfig = ChatConfig.default,
    narrationTurns: Int = DEFAULT_PRIOR_TURNS,
    promptBroker: RunPromptBroker? = null,
) {
    private val runEngine = engine
    internal val governor = runGovernor
    private val epoch = runLane
    /**
     * Number of earlier turns passed to getRecentTurnContext for each request.
     */
    internal val priorTurnCount = narrationTurns
    private val prompts = promptBroker

    /**
     * Wraps the engine in LegacyGroundedRunEngine, which reads the shared standaloneEpoch. It also
     * builds a private governor on an Unconfined supervisor scope with a UTC clock. Each instance
     * built this way has its own governor, so the active-run check only sees runs started through
     * that instance.
     */
    constructor(
        chatRepository: ChatRepository,
        engine: ChatExecutionEngine,
        logger: Logger,
        config: ChatConfig = ChatConfig.default,
        prompts: RunPromptBroker? = null,
    ) : this(
        chatRepository,
        LegacyGroundedRunEngine(engine) { standaloneEpoch.current },
        WorkspaceRunGovernor(
            AgentConcurrencyConfig(),
            CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
            Clock.systemUTC(),
            logger,
        ),
        standaloneEpoch,
        logger,
        config,
        DEFAULT_PRIOR_TURNS,
        prompts,
    )

    /**
     * Returns false when no prompt broker was supplied; otherwise it returns whatever the broker
     * reports.
     */
    fun answerPrompt(answer: RunPromptAnswer): Boolean = prompts?.answer(answer) ?: false

    fun send(
        workspaceId: WorkspaceId,
        threadId: ChatThreadId?,
        scope: AgentKnowledgeScope,
        question: String,
        doubleCheck: Boolean = true,
        choiceSelection: ChoiceSelection? = null,
    ): Flow<SendChatEvent> = channelFlow {
        // Refuses before any turn is created, so a rejected send leaves nothing in the repository.
        // A run that starts between this check and governor.start is caught later by the Refused
        // branch.
        governor.activeRun.value?.let { active ->
            throw ChatException(ChatError.RunAlreadyActive(active.turnId))
        }
        val turn = chatRepository.createTurn(workspaceId, threadId, scope, question)
        // A stop that lands before the run starts still settles the new turn.
        settledOnCancel(turn.id) {
            // The last flag is true only when the caller passed no thread id, meaning the
            // repository chose the thread.
            send(SendChatEvent.Accepted(turn.threadId, turn.id, threadId == null))
            // The new turn's own messages are dropped, so the history holds only earlier
            // conversation.
            val history = chatRepository.getRecentMessages(turn.threadId, config.maxHistoryMessages)
                .filter { it.turnId != turn.id }
            // A scope without a brain falls back to NO_BRAIN. Each attempt gets a fresh random
            // runId, which ties together the log records written by runAttempt and answerTiming.
            execute(
                ChatExecutionRequest(
                    turnId = turn.id,
                    threadId = turn.threadId,
                    question = question,
                    scope = scope.brainScope ?: BrainScope.of(NO_BRAIN),
                    recentHistory = history,
                    previousCitedDocumentIds = previouslyCitedDocuments(turn.threadId),
                    agentScope = scope,
                    manifest = chatRepository.getTurnManifest(turn.id),
                    runId = UUID.randomUUID().toString(),
                    attempt = 1,
                    doubleCheck = doubleCheck,
                    choiceSelection = choiceSelection,
                    priorTurns = chatRepository.getRecentTurnContext(
                        turn.threadId, turn.id, priorTurnCount,
                    ),
                ),
            )
        }
    }

    /** Runs [block]; when it is cancelled, [turnId] is settled as cancelled unless it already ended. */
    private suspend fun settledOnCancel(turnId: ChatTurnId, block: suspend () -> Unit) = try {
        block()
    } catch (cause: CancellationException) {
        // Runs under NonCancellable and only marks the turn cancelled if the repository's
        // condition allows it. A turn that already reached a terminal state is left as it is.
        finalizeQuietly(turnId) { id -> chatRepository.markTurnCancelledConditional(id) }
        throw cause
    }

    // Single-brain entry point: the brain scope is wrapped in an agent knowledge scope.
    fun send(
        workspaceId: WorkspaceId,
        threadId: ChatThreadId?,
        scope: BrainScope,
        question: String,
    ): Flow<SendChatEvent> = send(
        workspaceId = workspaceId,
        threadId = threadId,
        scope = AgentKnowledgeScope.of(scope),
        question = question,
    )

    /**
     * Re-runs an existing turn as attempt 2 with the stored question and scope. Unknown turns and
     * turns without a user message both fail with TurnNotFound.
     */
    fun retry(turnId: ChatTurnId, doubleCheck: Boolean = true): Flow<SendChatEvent> = channelFlow {
        val turn = chatRepository.getTurn(turnId)
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        val userMessage = chatRepository.getUserMessage(turnId)
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        governor.activeRun.value?.let { active ->
            throw ChatException(ChatError.RunAlreadyActive(active.turnId))
        }
        // The turn is set back to running before the active-run check passes into execution. A
        // later refusal or cancel then moves it to failed or cancelled.
        chatRepository.markTurnRunning(turnId)
        settledOnCancel(turnId) {
            send(SendChatEvent.Accepted(turn.threadId, turnId, false))
            val history = chatRepository.getRecentMessages(turn.threadId, config.maxHistoryMessages)
                .filter { it.turnId != turnId && !it.createdAt.isAfter(turn.createdAt) }
            val sourcePin = chatRepository.getTurnManifest(turnId)
            // Counts manifest entries that can no longer be read. Any count above zero is reported
            // as SourcesChanged before the run, while the original manifest is still passed as the
            // pin.
            val staleCount = chatRepository.countManifestEntriesNoLongerReadable(turnId)
            if (staleCount > 0) {
                send(SendChatEvent.Execution(ChatExecutionEvent.SourcesChanged(staleCount)))
        }
        val scope = turn.scope.brainScope ?: BrainScope.of(NO_BRAIN)
        val avoidDocuments = previouslyCitedDocuments(turn.threadId)
        execute(
            ChatExecutionRequest(
                turnId = turnId,
                threadId = turn.threadId,
                question = userMessage.content,
                scope = scope,
                recentHistory = history,
                previousCitedDocumentIds = avoidDocuments,
                agentScope = turn.scope,
                manifest = sourcePin,
                runId = UUID.randomUUID().toString(),
                attempt = RETRY_ATTEMPT,
                doubleCheck = doubleCheck,
                priorTurns = chatRepository.getRecentTurnContext(
                    turn.threadId, turnId, priorTurnCount,
                ),
            ),
        )
        }
    }

    /**
     * Document ids from the thread's latest assistant citations. Duplicates are removed, keeping
     * the order of first appearance.
     */
    internal suspend fun previouslyCitedDocuments(threadId: ChatThreadId): List<DocumentId> =
        chatRepository.getLatestAssistantCitations(threadId)
            .map { it.source.documentId }
            .distinct()

    /**
     * Starts the run under the governor's lease and settles the turn when the
     * run is refused or the collector leaves while it is running.
     */
    internal suspend fun ProducerScope<SendChatEvent>.execute(
        request: ChatExecutionRequest,
    ) {
        // The lambda given to start is the run body. Its timed and progress events are sent into
        // this channelFlow's channel.
        when (val start = governor.start(request.turnId) {
            runAttempt(
                request,
                { timed -> send(timed) },
                { event -> send(SendChatEvent.Execution(event)) },
            )
        }) {
            is RunStart.Refused -> {
                // A refused start never ran runAttempt, so the turn is settled here as failed
                // before the RunRefused event is sent.
                finalizeQuietly(request.turnId) { id -> chatRepository.markTurnFailed(id) }
                send(
                    SendChatEvent.Execution(
                        ChatExecutionEvent.Failed(ChatExecutionError.RunRefused),
                    ),
                )
            }

            is RunStart.Started -> try {
                // Suspends until the run job ends. Cancellation of the collector surfaces here as
                // CancellationException.
                start.job.join()
            } catch (cause: CancellationException) {
                // Stopping the run and settling the turn must survive the
                // cancellation that triggered them.
                withContext(NonCancellable) {
                    // Stops the governor's run first, then conditionally marks the turn cancelled.
                    // The original cancellation is rethrown afterwards.
                    governor.stop()
                    finalizeQuietly(request.turnId) { id ->
                        chatRepository.markTurnCancelledConditional(id)
                    }
                }
                throw cause
            }
        }
    }

    /**
     * Collects one engine run, tracking whether the turn has been settled so that each exit path
     * settles it at most once.
     */
    private suspend fun runAttempt(
        request: ChatExecutionRequest,
        timed: suspend (SendChatEvent.Timed) -> Unit,
        emit: suspend (ChatExecutionEvent) -> Unit,
    ) {
        // Set once the turn's terminal state has been handled.
        var finalized = false
        // Start instant for sendToVisibleMs. It is measured from the start of the attempt, not
        // from when the user sent the message.
        val sent = TimeSource.Monotonic.markNow()
        // At most one answer_timing record per attempt, on the first terminal outcome.
        var timingLogged = false
        var steps: StepTimings? = null
        var engineDone: TimeSource.Monotonic.ValueTimeMark? = null
        // Only the first call with a non-null outcome logs and builds a Timed event; every later
        // call returns null. For example, a Completed event followed by a cancellation logs only
        // COMPLETED.
        val logTiming: (String?) -> SendChatEvent.Timed? = { outcome ->
            if (outcome != null && !timingLogged) {
                timingLogged = true
                val sendToVisibleMs = sent.elapsedNow().inWholeMilliseconds
                logger.info(
                    "chat_turn_terminal",
                    "runId" to request.runId,
                    "outcome" to outcome,
                    "sendToVisibleMs" to sendToVisibleMs,
                )
                answerTiming(
                    runId = request.runId,
                    terminal = outcome,
                    sendToVisibleMs = sendToVisibleMs,
                    steps = steps,
                    saveTailMs = engineDone?.elapsedNow()?.inWholeMilliseconds,
                )
                // The timed event reuses the instant logged above.
                SendChatEvent.Timed(
                    turnId = request.turnId,
                    sendToVisibleMs = sendToVisibleMs,
                    modelRequests = steps?.detailSnapshot()?.get(StepTimings.LOOP_TURNS),
                )
            } else {
                null
            }
        }
        // The terminal timing is computed before the event is emitted, and the Timed event is sent
        // after it. Collectors therefore see the terminal event first.
        val observed: suspend (ChatExecutionEvent) -> Unit = { event ->
            val timing = logTiming(terminalOutcome(event))
            emit(event)
            if (timing != null) timed(timing)
        }
        try {
            // Progress events bypass observed because they are never terminal. Timings signals
            // only keep the latest StepTimings for the final log.
            runEngine.run(request).collect { update ->
                when (update) {
                    is AgentRunSignal.Progress -> emit(update.event)

                    is AgentRunSignal.Timings -> {
                        steps = update.steps
                    }

                    is AgentRunSignal.Terminal -> {
                        // Marks when the engine finished, so saveTailMs measures the time spent in
                        // decide and later until logging.
                        engineDone = TimeSource.Monotonic.markNow()
                        finalized = true
                        // finalized is set before decide runs. If decide throws or is cancelled,
                        // the catch blocks therefore do not settle the turn a second time.
                        decide(request, update.outcome, observed)
                    }
                }
            }
            // The engine flow ended without a Terminal signal. The turn is failed with a
            // SearchFailed code, and observed logs it as FAILED.
            if (!finalized) {
                finalized = true
                chatRepository.markTurnFailed(request.turnId)
                observed(
                    ChatExecutionEvent.Failed(
                        ChatExecutionError.SearchFailed("chat_engine_no_terminal"),
                    ),
                )
            }
        } catch (cause: CancellationException) {
            if (!finalized) {
                finalizeQuietly(request.turnId) { id ->
                    chatRepository.markTurnCancelledConditional(id)
                }
            }
            // Logs CANCELLED only if no terminal outcome was logged earlier. The returned Timed
            // event is discarded because the flow is being cancelled.
            logTiming(CANCELLED)
            throw cause
        } catch (cause: Exception) {
            // Other exceptions mark an unsettled turn failed and then propagate to the flow's
            // collector.
            if (!finalized) {
                finalizeQuietly(request.turnId) { id -> chatRepository.markTurnFailed(id) }
            }
            throw cause
        }
    }

    /**
     * Maps the engine's terminal outcome to storage and events. The two accepted outcomes only
     * take effect if gate commits them.
     */
    internal suspend fun decide(
        request: ChatExecutionRequest,
        outcome: AgentRunOutcome,
        emit: suspend (ChatExecutionEvent) -> Unit,
    ) {
        when (outcome) {
            is AgentRunOutcome.AcceptedAnswerReady -> gate(
                request.turnId,
                outcome.payload,
                outcome.preconditions,
                emit,
            ) {
                // Runs only after a Committed result. this is the use case instance, not the flow
                // scope.
                decideAcceptedAnswer(outcome, this, request, emit)
            }

            is AgentRunOutcome.AcceptedClarificationReady -> gate(
                request.turnId,
                outcome.payload,
                outcome.preconditions,
                emit,
                onCommitted = { decideClarification(outcome, emit) },
            )

            is AgentRunOutcome.TypedFailure -> {
                // The failure is stored before it is emitted. LimitReached gets its own event
                // carrying limit, usage and bound, and every other error becomes Failed.
                chatRepository.markTurnFailed(request.turnId)
                when (val error = outcome.error) {
                    is ChatExecutionError.LimitReached ->
                        emit(
                            ChatExecutionEvent.LimitReached(
                                error.limit, outcome.usage, error.bound,
                            ),
                        )

                    else -> emit(ChatExecutionEvent.Failed(error))
                }
            }
        }
    }

    /**
     * Logs the timing breakdown of one answer attempt. [steps] may be null,
     * which leaves the step-derived figures null.
     */
    private fun answerTiming(
        runId: String,
        terminal: String,
        sendToVisibleMs: Long,
        steps: StepTimings?,
        saveTailMs: Long?,
    ) {
        // Converts accounted step time from nanoseconds to milliseconds with integer division.
        val allSteps = steps?.accountedNanos()?.let { it / 1_000_000L }
        // The time not covered by steps or the save tail. For example, sendToVisibleMs 1200, steps
        // 900 and saveTailMs 50 give 250. A null saveTailMs counts as 0, and null steps leave the
        // result null.
        val diff = allSteps?.let { sendToVisibleMs - it - (saveTailMs ?: 0L) }

        logger.info(
            "answer_timing",
            "runId" to runId,
            "outcome" to terminal,
            "sendToVisibleMs" to sendToVisibleMs,
            "stepsMs" to allSteps,
            "saveMs" to saveTailMs,
            "unaccountedMs" to diff,
            *(steps?.fields() ?: emptyArray()),
        )
    }

    /** The coarse terminal name [answerTiming] logs — null for non-terminal events. */
    internal fun terminalOutcome(event: ChatExecutionEvent): String? = when (event) {
        is ChatExecutionEvent.Completed -> "COMPLETED"
        is ChatExecutionEvent.NeedsInput -> "NEEDS_INPUT"
        is ChatExecutionEvent.LimitReached -> "LIMIT_REACHED"
        is ChatExecutionEvent.Failed ->
            if (event.error is ChatExecutionError.CompletionLost) "LOST" else "FAILED"
        else -> null
    }

    /**
     * Commits the accepted payload only if the preconditions still hold. onCommitted runs only on
     * Committed.
     */
    private suspend fun gate(
        turnId: ChatTurnId,
        payload: AcceptedPayload,
        preconditions: CompletionPreconditions,
        emit: suspend (ChatExecutionEvent) -> Unit,
        onCommitted: suspend () -> Unit,
    ) {
        when (val result = chatRepository.completeTurnConditional(
            turnId,
            payload,
            preconditions,
        )) {
            is CompletionResult.Committed -> onCommitted()

            // Only logged: no event is emitted and the turn is not marked here, so its stored
            // state is left to whatever caused the loss.
            CompletionResult.LostToCancellation,
            CompletionResult.AlreadyCompleted,
            -> logger.info(
                "chat_completion_lost",
                "turnId" to turnId.value,
                "result" to result::class.simpleName,
            )

            // The turn is marked failed, and the result's class name is carried in CompletionLost,
            // which terminalOutcome reports as LOST.
            CompletionResult.LostToRevocation,
            CompletionResult.LostToRevision,
            CompletionResult.LostToMaterialization,
            -> {
                chatRepository.markTurnFailed(turnId)
                emit(
                    ChatExecutionEvent.Failed(
                        ChatExecutionError.CompletionLost(result::class.simpleName.orEmpty()),
                    ),
                )
            }
        }
    }

    /**
     * Used on every settlement path so that a repository error during cleanup does not replace the
     * cancellation or error that is already in flight.
     */
    private suspend fun finalizeQuietly(
        turnId: ChatTurnId,
        finalize: suspend (ChatTurnId) -> Unit,
    ) {
        // Settlement runs under NonCancellable so it survives the cancellation
        // it is settling; a failure is logged rather than rethrown.
        withContext(NonCancellable) {
            try {
                finalize(turnId)
            } catch (cause: Exception) {
                logger.warn(
                    "chat_turn_finalization_failed",
                    "turnId" to turnId.value,
                    "error" to cause::class.simpleName.orEmpty(),
                )
            }
        }
    }

    companion object {
        const val NO_SOURCES_ANSWER = "I did not find a matching indexed occurrence."
        /**
         * The attempt number sent with retries; send always uses 1.
         */
        private const val RETRY_ATTEMPT = 2
        private const val CANCELLED = "CANCELLED"
        /**
         * Default number of prior turns given to each request's context.
         */
        const val DEFAULT_PRIOR_TURNS = 3

        /** Placeholder brain for turns whose scope carries no brain. */
        internal val NO_BRAIN = BrainId("00000000-0000-0000-0000-000000000000")

        /** Epoch shared by instances built without a workspace lifecycle. */
        private val standaloneEpoch = WorkspaceLifecycleEpoch(DatabaseWriteLock())
    }
}
