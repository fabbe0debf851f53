package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Team guard on the workspace-selected agent transport. Each call delegates to the provider returned by the `resolve` lambda; when none is
 * available it FAIL-CLOSES with a single [AgentModelEvent.Failed] carrying [AIError.TeamGatewayUnavailable] rather than route agent traffic
 * elsewhere.
 */
class TeamWorkspaceAgentModelProvider(
    private val resolve: () -> AgentModelProvider?,
    private val logger: Logger,
) : AgentModelProvider {
    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> {
        // The provider is resolved on every call rather than once, so a workspace change takes
        // effect on the next stream.
        val delegate = resolve()
        if (delegate != null) {
            return delegate.stream(request)
        }
        // The returned flow is cold: the warning is logged once per collection, not when stream is
        // called.
        return flow {
            logger.warn("team_ai_gateway_unavailable")
            emit(AgentModelEvent.Failed(AIError.TeamGatewayUnavailable))
        }
    }
}
