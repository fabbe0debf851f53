package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.AgentEgress
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.ModelBinding

/**
 * Inputs for one planner call on the given binding and provider; egress is nullable.
 */
class PlannerRequest(
    val digest: ConversationDigest,
    val literals: List<String>,
    val binding: ModelBinding,
    val provider: AgentModelProvider,
    val egress: AgentEgress?,
    /** Tells whether a given value is still current; accepts everything by default. */
    val current: (String) -> Boolean = { true },
)
