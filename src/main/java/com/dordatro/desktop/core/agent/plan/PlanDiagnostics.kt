package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.TurnPlanRecord
import com.dordatro.desktop.core.agent.UnresolvedReference

/** Builds the [TurnPlanRecord] diagnostics for a turn's plan outcome. */
object PlanDiagnostics {
    fun record(
        mode: String,
        outcome: PlanOutcome,
        deterministicDepth: String? = null,
        circuit: String? = null,
        route: String? = null,
        plannerModel: String? = null,
        outcomeName: String? = null,
        /** When set on a planned outcome, the turn was served by the deterministic fallback
         * although a plan exists: the record keeps the plan, marks the outcome FALLBACK
         * unless [outcomeName] is given, and records this reason. */
        routedTo: FallbackReason? = null,
    ): TurnPlanRecord {
        // The inner call passes routedTo = null, so it recurses once and records the plan as
        // usual. The copy then sets fallback on a planned record, and the outcome name becomes
        // FALLBACK unless outcomeName is given.
        if (routedTo != null && outcome is PlanOutcome.Planned) {
            // Record the plan as usual, then mark it as a fallback with the given reason.
            return record(mode, outcome, deterministicDepth, circuit, route, plannerModel,
                outcomeName = outcomeName ?: "FALLBACK", routedTo = null,
            ).copy(fallback = routedTo.name)
        }
        // An explicit outcomeName wins over the name derived from the outcome type.
        val out = outcomeName ?: when (outcome) {
            is PlanOutcome.Planned -> "PLANNED"
            is PlanOutcome.Fallback -> "FALLBACK"
            is PlanOutcome.Bypassed -> "BYPASSED"
        }
        val base = TurnPlanRecord(mode, out, deterministicDepth = deterministicDepth,
            circuit = circuit, route = route, plannerModel = plannerModel)
        // Only a planned outcome replaces the mode argument with its plan's mode. A bypassed
        // outcome carries no metrics.
        return when (outcome) {
            is PlanOutcome.Bypassed -> base.copy(bypass = outcome.reason.name)
            is PlanOutcome.Fallback -> withMetrics(
                base.copy(
                    fallback = outcome.reason.name,
                    rejection = outcome.rejection?.name,
                ), outcome.metrics,
            )
            is PlanOutcome.Planned -> {
                val p = outcome.plan
                withMetrics(
                    base.copy(
                        kind = p.kind.name,
                        retrieval = p.retrieval.name,
                        // Mode of the executed decision the plan carries.
                        mode = p.execution.decision.mode.name,
                        parts = p.requestedParts.size,
                        priorTurnRefs = p.priorTurns.size,
                        sourceRefs = p.sources.size,
                        locations = p.locations.size,
                        unresolvedMaterial = p.unresolved.count { it.material },
                        forceReview = p.execution.forceReview,
                        schemaVersion = p.schemaVersion,
                        promptVersion = p.promptVersion,
                    ), outcome.metrics,
                )
            }
        }
    }

    /**
     * With null metrics, the planner fields keep TurnPlanRecord's defaults.
     */
    private fun withMetrics(r: TurnPlanRecord, m: PlannerMetrics?): TurnPlanRecord =
        if (m == null) r else r.copy(
            digestChars = m.digestChars, digestOmissions = m.omissions,
            plannerInputTokens = m.promptTokens, plannerCachedTokens = m.cachedPromptTokens,
            plannerOutputTokens = m.completionTokens, planningMs = m.latencyMs,
        )
}
