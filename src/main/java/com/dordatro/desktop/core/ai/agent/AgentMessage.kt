package com.dordatro.desktop.core.ai.agent

sealed interface AgentMessage {
    data class User(val content: String) : AgentMessage

    /**
     * Content is nullable, so an assistant turn may carry only tool calls and no text.
     */
    data class Assistant(
        val content: String?,
        val toolCalls: List<ToolCall> = emptyList(),
    ) : AgentMessage

    data class ToolResult(
        val callId: String,
        val content: String,
        val isError: Boolean = false,
        // Marks this result as a cache breakpoint; defaults to false.
        val cacheBreakpoint: Boolean = false,
    ) : AgentMessage
}
