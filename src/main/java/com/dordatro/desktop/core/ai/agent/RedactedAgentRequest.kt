package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.team.RedactionMetadata

/**
 * A redacted [AgentModelRequest] plus the [RedactionMetadata] describing the redaction.
 */
data class RedactedAgentRequest(
    val request: AgentModelRequest,
    val metadata: RedactionMetadata,
)
