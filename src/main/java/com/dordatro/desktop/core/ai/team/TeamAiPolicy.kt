package com.dordatro.desktop.core.ai.team

/** Team AI policy as served by the gateway policy endpoint. */
data class TeamAiPolicy(
    val policyVersion: Long,
    val mode: TeamAiPolicyMode,
    val residualCheckEnabled: Boolean,
    val upstreamLabel: String? = null,
    val memberDefaultCapTokens: Long? = null,
)
