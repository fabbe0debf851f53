/*
 * Forwards agent model calls to whichever provider the gateway supplier returns at call time, so a
 * provider that becomes available later is used without rebuilding this wrapper.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.PreparedRun
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class TeamGatewayAgentProvider(
    private val gateway: () -> AgentModelProvider?,
) : AgentModelProvider {
    /**
     * Returns null when no provider is available.
     */
    override suspend fun prepareRun(runKey: String): PreparedRun? =
        gateway()?.prepareRun(runKey)

    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> = flow {
        // The supplier runs when the flow is collected, not when stream is called.
        val provider = gateway()
        if (provider == null) {
            emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
            // Ends the flow after this one failure event instead of throwing.
            return@flow
        }
        // Passes on every event from the underlying stream unchanged.
        provider.stream(request).collect { emit(it) }
    }
}
