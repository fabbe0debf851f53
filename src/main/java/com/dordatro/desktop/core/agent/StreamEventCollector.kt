/*
 * Collects a provider event stream into shared references: Started sets the started flag, a
 * tool-call delta sets the partial-call flag without marking a start, text deltas change nothing,
 * and Completed or Failed is kept as the terminal event, the last one winning.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records whether the provider turn started, whether a tool-call delta arrived,
 * and the terminal event.
 */
private class StreamEventCollector(
    private val started: Ref.BooleanRef,
    private val partialToolCall: Ref.BooleanRef,
    private val terminal: Ref.ObjectRef<AgentModelEvent?>,
) : FlowCollector<AgentModelEvent> {
    override suspend fun emit(value: AgentModelEvent) {
        when (value) {
            AgentModelEvent.Started -> started.element = true
            is AgentModelEvent.ToolCallDelta -> partialToolCall.element = true
            is AgentModelEvent.TextDelta -> Unit
            is AgentModelEvent.Completed, is AgentModelEvent.Failed -> terminal.element = value
        }
    }
}
