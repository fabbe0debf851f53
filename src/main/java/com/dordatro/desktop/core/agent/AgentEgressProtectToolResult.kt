package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.logging.StepTimings

/** Protects a tool result's content, keeping the result's other fields. */
internal suspend fun AgentEgress.protectToolResult(
    result: AgentMessage.ToolResult,
    index: Int,
    timings: StepTimings?,
): AgentMessage.ToolResult =
    result.copy(content = protectObservation(result.content, "messages[$index]", timings))
