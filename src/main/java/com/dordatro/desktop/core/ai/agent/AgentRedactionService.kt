/*
 * Maps an agent model request to its redacted form through one suspending call.
 */
package com.dordatro.desktop.core.ai.agent

interface AgentRedactionService {
    suspend fun redact(request: AgentModelRequest): RedactedAgentRequest
}
