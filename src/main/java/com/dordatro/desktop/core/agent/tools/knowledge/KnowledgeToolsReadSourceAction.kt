/*
 * Captures a tools instance, a call request and a run context, so that reading a source can run
 * later as a parameterless suspend function that calls readExecute.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest

internal class KnowledgeToolsReadSourceAction(
    private val tools: KnowledgeTools,
    private val call: ToolCallRequest,
    private val context: RunToolContext,
) : suspend () -> ObservationEnvelope {
    override suspend fun invoke(): ObservationEnvelope = tools.readExecute(call, context)
}
