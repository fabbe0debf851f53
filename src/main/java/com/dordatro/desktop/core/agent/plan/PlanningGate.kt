/*
 * Decides whether a turn skips planning and, once a plan outcome exists, whether to run the plan
 * or fall back. bypass works from the planner mode alone. route checks, in order, that the outcome
 * is a plan, has no omitted fragment, is not of kind OTHER, and maps to a class that is both
 * enabled and executable.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.UnresolvedReason
import com.dordatro.desktop.core.settings.PlannedTurnClass
import com.dordatro.desktop.core.settings.TurnPlannerMode

object PlanningGate {
    /**
     * A null result means planning goes ahead; SHADOW and ACTIVE are not told apart here.
     */
    fun bypass(mode: TurnPlannerMode): BypassReason? = when (mode) {
        TurnPlannerMode.OFF -> BypassReason.MODE_OFF
        TurnPlannerMode.FALLBACK_ONLY -> BypassReason.FALLBACK_ONLY
        TurnPlannerMode.SHADOW, TurnPlannerMode.ACTIVE -> null
    }

    fun route(
        outcome: PlanOutcome,
        enabled: Collection<PlannedTurnClass>,
        executable: Set<PlannedTurnClass>,
    ): TurnPath {
        // Outcomes that are not Planned pass through unchanged as the fallback.
        val planned = outcome as? PlanOutcome.Planned
            ?: return TurnPath.Fallback(outcome)
        val plan = planned.plan
        // This check runs before the kind is looked at, so a plan with an omitted fragment falls
        // back even when its kind is OTHER or enabled.
        if (plan.unresolved.any { it.reason == UnresolvedReason.OMITTED_FRAGMENT }) {
            return TurnPath.Fallback(
                fallback(FallbackReason.OMITTED_FRAGMENT, planned),
                true,
            )
        }
        if (plan.kind == PlannedTurnKind.OTHER) {
            return TurnPath.Fallback(
                fallback(FallbackReason.PLANNED_OTHER, planned),
                answerLanguage = plan.answerLanguage,
            )
        }
        // Kinds map to classes by enum name. A kind with no same-named class gets CLASS_DISABLED,
        // just like one that is switched off or not executable.
        val turnClass = PlannedTurnClass.entries.firstOrNull { it.name == plan.kind.name }
        return if (
            turnClass != null &&
            turnClass in enabled &&
            turnClass in executable
        ) {
            TurnPath.Plan(plan, planned.metrics)
        } else {
            TurnPath.Fallback(
                fallback(FallbackReason.CLASS_DISABLED, planned),
            )
        }
    }

    /**
     * Keeps the planner's metrics on the fallback so they are not lost.
     */
    private fun fallback(reason: FallbackReason, planned: PlanOutcome.Planned) =
        PlanOutcome.Fallback(
            reason = reason,
            metrics = planned.metrics,
        )
}
