package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.ToolChoice

/**
 * The host's plan for one model turn.
 *
 * [tools] is the set of tools offered to the model for this turn.
 * [trimHistory] asks for older history to be trimmed when building the request.
 */
data class TurnSpec(
    val kind: TurnKind,
    val ordinal: Int,
    val transcript: List<AgentMessage>,
    val tools: List<ToolDescriptor>,
    val toolChoice: ToolChoice,
    val maxOutputTokens: Int,
    val idempotencyKey: String,
    val trimHistory: Boolean = false,
    val progress: TurnProgress? = null,
)
