package com.dordatro.desktop.core.agent.plan

/** The result of one planning pass. */
sealed interface PlanOutcome {

    /** A validated plan the turn executes. */
    data class Planned(
        val plan: ValidatedTurnPlan,
        val metrics: PlannerMetrics,
    ) : PlanOutcome

    /**
     * The planner result is not used; the turn falls back.
     */
    data class Fallback(
        val reason: FallbackReason,
        val rejection: PlanRejection? = null,
        val metrics: PlannerMetrics? = null,
    ) : PlanOutcome

    /** Planning was bypassed. */
    data class Bypassed(val reason: BypassReason) : PlanOutcome
}
