package com.dordatro.desktop.core.agent.plan

/** Which path handles this turn. */
sealed interface TurnPath {
    /** The planner path. */
    data class Plan(val plan: ValidatedTurnPlan, val metrics: PlannerMetrics) : TurnPath

    /** The loop path. */
    data class Fallback(
        val outcome: PlanOutcome,
        /** When true, the loop skips its literal seed. */
        val skipLiteralSeed: Boolean = false,
        /** Language for the loop's final answer; null when none was forwarded. */
        val answerLanguage: String? = null,
    ) : TurnPath
}
