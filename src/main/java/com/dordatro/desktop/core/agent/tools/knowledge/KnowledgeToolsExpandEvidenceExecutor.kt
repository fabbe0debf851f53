/*
 * Executor for the expand-evidence tool: each request runs inside tools.guarded with the same
 * call, and inside that wrapper it delegates to expandExecute with the call and the run context.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolExecutor

internal class KnowledgeToolsExpandEvidenceExecutor(
    private val tools: KnowledgeTools,
) : ToolExecutor {
    override suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope =
        tools.guarded(call) { tools.expandExecute(call, context) }
}
