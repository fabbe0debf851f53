package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.ToolCall

/**
 * A terminal tool call submitted to finalization, with the turn it arrived on.
 */
data class FinishSubmitted(val call: ToolCall, val turnOrdinal: Int, val forcedBy: RunBound? = null)
