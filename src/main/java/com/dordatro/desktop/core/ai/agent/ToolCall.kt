package com.dordatro.desktop.core.ai.agent

/**
 * One tool invocation the model requested: its `id`, the tool `name`, and its raw `arguments` JSON.
 */
data class ToolCall(
    val id: String,
    val name: String,
    val arguments: String,
)
