/*
 * Executor for the inspect-structure tool that runs each request inside tools.guarded and then
 * inspectExecute; unlike the expand and list-sources executors, it passes only the call, not the
 * run context.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolExecutor

internal class KnowledgeToolsInspectStructureExecutor(
    private val tools: KnowledgeTools,
) : ToolExecutor {
    override suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope =
        tools.guarded(call) { tools.inspectExecute(call) }
}
