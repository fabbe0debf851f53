package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.RequestModeDecision

/**
 * A compiled plan: the mode decision, the typed retrieval to run, plus the pre-baked
 * `forceReview` and `clarifyFirst` flags.
 */
data class PlannedExecution(
    val decision: RequestModeDecision,
    val retrieval: PlanRetrieval,
    val forceReview: Boolean,
    val clarifyFirst: Boolean,
)
