/*
 * Models the events a streamed model response can emit: a start marker, text and tool-call
 * fragments, a completion carrying text, tool calls and optional usage, or a failure wrapping an
 * AIError.
 */
package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError

sealed interface AgentModelEvent {
    data object Started : AgentModelEvent

    data class TextDelta(val text: String) : AgentModelEvent

    /**
     * Fragments share an index per tool call; id and name are nullable, so a fragment may carry
     * only argument text.
     */
    data class ToolCallDelta(
        val index: Int,
        val id: String?,
        val name: String?,
        val argumentsDelta: String,
    ) : AgentModelEvent

    data class Completed(
        val finishReason: FinishReason,
        val text: String,
        val toolCalls: List<ToolCall>,
        val usage: AgentUsage?,
        val truncatedCalls: List<String> = emptyList(),
    ) : AgentModelEvent

    data class Failed(val error: AIError) : AgentModelEvent
}
