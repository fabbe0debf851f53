/*
 * Routes each signal of an engine run. Progress events go out through emitEvent, each timings
 * signal replaces the shared steps value, and the terminal outcome goes to the use case's decide
 * with the observed callback. The Ref holders keep this state beyond the collector itself.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.logging.StepTimings

import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource

import kotlinx.coroutines.flow.FlowCollector

/** Collects progress, timings and the terminal of one attempt's run. */
internal class RunAttemptCollector(
    private val emitEvent: suspend (ChatExecutionEvent) -> Unit,
    private val steps: Ref.ObjectRef<StepTimings?>,
    private val finalized: Ref.BooleanRef,
    private val engineDone: Ref.ObjectRef<TimeSource.Monotonic.ValueTimeMark?>,
    private val useCase: SendChatMessageUseCase,
    private val request: ChatExecutionRequest,
    private val observed: suspend (ChatExecutionEvent) -> Unit,
) : FlowCollector<AgentRunSignal> {
    override suspend fun emit(value: AgentRunSignal) {
        when (value) {
            is AgentRunSignal.Progress -> emitEvent(value.event)
            is AgentRunSignal.Timings -> steps.element = value.steps
            is AgentRunSignal.Terminal -> {
                // A second terminal throws IllegalStateException. The flag is set before decide,
                // so it stays set even if decide throws.
                check(!finalized.element) { "an engine must emit exactly one terminal outcome" }
                finalized.element = true
                // The mark is taken before decide runs, so it excludes decide's own time.
                engineDone.element = TimeSource.Monotonic.markNow()
                useCase.decide(request, value.outcome, observed)
            }
        }
    }
}
