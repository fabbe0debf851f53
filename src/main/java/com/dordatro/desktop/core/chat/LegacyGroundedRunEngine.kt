package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transform

/**
 * The [AgentRunEngine] that translates the [ChatExecutionEngine] grounded loop
 * into run signals. It
 *
 * - maps `CompletedWithoutSources` to an accepted insufficient-evidence answer;
 * - builds a [CompletionPreconditions] from the current epoch and the request manifest;
 * - drops text deltas and relays every other non-terminal event as progress.
 *
 * It maps and relays only.
 *
 * @param engine the grounded loop.
 * @param epoch the epoch source feeding `CompletionPreconditions`.
 */
class LegacyGroundedRunEngine(
    legacy: ChatExecutionEngine,
    generationCurrent: () -> Long,
) : AgentRunEngine {
    private val engine = legacy
    private val epoch = generationCurrent
    /**
     * Emits progress signals and then one terminal signal. A NeedsInput or LimitReached event from
     * the loop ends the flow with IllegalStateException instead.
     */
    override fun run(request: ChatExecutionRequest): Flow<AgentRunSignal> {
        // Without a brain scope the run ends in a typed failure before the grounded loop starts.
        if (request.agentScope.brainScope == null) {
            // The flow holds one terminal signal, and the grounded loop is never executed.
            return flowOf(
                AgentRunSignal.Terminal(
                    AgentRunOutcome.TypedFailure(ChatExecutionError.KnowledgeScopeRequired),
                ),
            )
        }
        // This is read once when run is called, not when the flow is collected, so both accepted
        // outcomes share the epoch from run start.
        val preconditions = CompletionPreconditions(epoch(), request.manifest)
        // The sourceless answer gets an empty citation list and sets no usage, check, degraded
        // flag or hidden conversation, so those keep the defaults their types declare.
        return engine.execute(request).transform { event ->
            when (event) {
                is ChatExecutionEvent.TextDelta -> Unit // text deltas are not relayed
                is ChatExecutionEvent.Completed ->
                    emit(
                        AgentRunSignal.Terminal(
                            AgentRunOutcome.AcceptedAnswerReady(
                                payload =
                                    AcceptedPayload.Answer(
                                        content = event.finalText,
                                        citations = event.citations,
                                        category = event.category,
                                        check = event.check,
                                        degraded = event.degraded,
                                    ),
                                preconditions = preconditions,
                                usage = event.usage,
                                hidden = event.hidden,
                            ),
                        ),
                    )
                is ChatExecutionEvent.CompletedWithoutSources ->
                    emit(
                        AgentRunSignal.Terminal(
                            AgentRunOutcome.AcceptedAnswerReady(
                                payload =
                                    AcceptedPayload.Answer(
                                        content = event.localAnswer,
                                        citations = emptyList(),
                                        category = AnswerCategory.INSUFFICIENT_EVIDENCE,
                                    ),
                                preconditions = preconditions,
                            ),
                        ),
                    )
                is ChatExecutionEvent.Failed ->
                    emit(AgentRunSignal.Terminal(AgentRunOutcome.TypedFailure(event.error)))
                is ChatExecutionEvent.NeedsInput,
                is ChatExecutionEvent.LimitReached,
                -> throw IllegalStateException("the legacy engine never emits SPEC-015 terminals")
                else -> emit(AgentRunSignal.Progress(event))
            }
        }
    }

}
