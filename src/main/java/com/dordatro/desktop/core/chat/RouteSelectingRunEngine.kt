package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Chooses the run engine from the workspace's AI configuration, resolved
 * fresh per run: a local configuration routes to [local], anything else to
 * [agent]. It only chooses a route and relays that route's signals.
 */
class RouteSelectingRunEngine(
    private val workspaceId: WorkspaceId,
    private val configuration: WorkspaceAiConfigurationResolver,
    remoteEngine: AgentRunEngine,
    localEngine: AgentRunEngine,
) : AgentRunEngine {
    private val agent = remoteEngine
    private val local = localEngine
    /**
     * The flow is cold, so the configuration is resolved on each collection and a change between
     * runs takes effect on the next run.
     */
    override fun run(request: ChatExecutionRequest): Flow<AgentRunSignal> =
        flow {
            val strategy = configuration.resolve(workspaceId)
            // Any configuration that is not Local goes to the agent engine.
            val engine = if (strategy is WorkspaceAiConfiguration.Local) local else agent
            engine.run(request).collect { emit(it) }
        }
}
