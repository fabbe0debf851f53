package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.AiRoute

/** What the planner circuit breaker keeps its state under: one model on one endpoint of a route. */
data class PlannerKey(
    val route: AiRoute,
    val endpointIdentity: String,
    val modelId: String,
)
