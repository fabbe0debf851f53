package com.dordatro.desktop.core.agent.plan

/**
 * The planning-phase outcome together with its circuit state and recovery flag.
 */
data class PlanningResult(
    val outcome: PlanOutcome,
    val circuit: CircuitState?,
    val recovery: Boolean,
)
