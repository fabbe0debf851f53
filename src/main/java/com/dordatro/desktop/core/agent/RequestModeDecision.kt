package com.dordatro.desktop.core.agent

/**
 * One deterministic classification: the mode, the rules version that produced it, and which
 * rule matched.
 */
data class RequestModeDecision(
    val mode: RequestMode,
    val rulesVersion: Int,
    /** The matched rule's source (a regex, intent or upgrade tag), or null for the default FOCUSED outcome. */
    val matchedRule: String?,
)
