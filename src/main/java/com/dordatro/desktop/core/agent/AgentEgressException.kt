package com.dordatro.desktop.core.agent

/**
 * Thrown when a payload fails the egress policy. Carries the [rejection] kind and, when known,
 * the [path] where it happened.
 */
class AgentEgressException(val rejection: EgressRejection, val path: String? = null) : AgentRunException(
    code = AgentErrorCode.AGENT_REDACTION_FAILED,
    detail = "egress:${rejection.name}${path?.let { "@$it" } ?: ""}",
)
