package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentModelRequest

/**
 * Builds the [AgentModelRequest] for one planned turn.
 */
interface TurnRequestFactory {
    fun build(spec: TurnSpec): AgentModelRequest
}
