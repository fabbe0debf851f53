/*
 * Sorts each planner outcome by how it counts for the circuit breaker: a validated plan is OK, a
 * bypass is neutral, and a fallback is a failure or a refusal by its reason. Any other fallback
 * reason is neutral, so it moves neither the failure count nor the bypass.
 */
package com.dordatro.desktop.core.agent.plan

/** How one planner call counts for the circuit breaker. */
enum class PlannerCallResult {
    /** A plan came back and validated. */
    OK,

    /** The call decided nothing about the planner's health. */
    NEUTRAL,

    /** The planner timed out, was unavailable or answered with an unusable plan. */
    FAILURE,

    /** The route refused the planner: quota, entitlement or policy. */
    REFUSED,
    ;

    companion object {
        fun of(outcome: PlanOutcome): PlannerCallResult = when (outcome) {
            is PlanOutcome.Planned -> OK
            is PlanOutcome.Bypassed -> NEUTRAL
            is PlanOutcome.Fallback -> when (outcome.reason) {
                FallbackReason.TIMEOUT,
                FallbackReason.UNAVAILABLE,
                FallbackReason.INVALID_PLAN,
                -> FAILURE
                FallbackReason.QUOTA,
                FallbackReason.ENTITLEMENT,
                FallbackReason.POLICY,
                -> REFUSED
                else -> NEUTRAL
            }
        }
    }
}
