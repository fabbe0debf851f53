package com.dordatro.desktop.core.agent.plan

/** The validation verdict for one generated plan. */
sealed interface PlanValidation {
    /**
     * Only Valid carries a plan; Rejected keeps no partial plan.
     */
    data class Valid(val plan: ValidatedTurnPlan) : PlanValidation
    data class Rejected(val rejection: PlanRejection) : PlanValidation
}
