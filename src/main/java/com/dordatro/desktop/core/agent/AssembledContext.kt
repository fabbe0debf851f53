/*
 * Carries an agent model request together with its ContextDiagnostics as one value.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentModelRequest

data class AssembledContext(
    val request: AgentModelRequest,
    val diagnostics: ContextDiagnostics,
)
