package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.RequestMode
import com.dordatro.desktop.core.agent.RequestModeDecision
import com.dordatro.desktop.core.agent.UnresolvedReference
import com.dordatro.desktop.core.search.intent.QueryIntent

/**
 * Derives the executed request mode, retrieval and flags of a planned turn only from
 * the closed kind, coverage, intent and unresolved references of the validated plan.
 */
object PlanExecution {

    /**
     * Whole-region or exhaustive coverage, or an exhaustive document search intent,
     * selects a deep source pass; the decision records a structured reason.
     */
    fun derive(
        kind: PlannedTurnKind,
        proposed: PlanRetrieval,
        coverage: PlanCoverage,
        intent: QueryIntent?,
        unresolved: List<UnresolvedReference>,
    ): PlannedExecution {
        // Branch order matters: whole-region or exhaustive coverage wins first, then an exhaustive
        // search intent, so UNCERTAIN coverage only yields POTENTIAL_DEEP when the intent is not
        // exhaustive.
        val mode = when {
            coverage == PlanCoverage.WHOLE_REGION || coverage == PlanCoverage.EXHAUSTIVE ->
                RequestMode.DEEP_SOURCE
            // UNCERTAIN coverage with EXHAUSTIVE_DOCUMENT_SEARCH intent gives DEEP_SOURCE, not
            // POTENTIAL_DEEP.
            intent == QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH -> RequestMode.DEEP_SOURCE
            coverage == PlanCoverage.UNCERTAIN -> RequestMode.POTENTIAL_DEEP
            else -> RequestMode.FOCUSED
        }
        // CHALLENGE_PRIOR always resolves to a full retrieval pass.
        val challenge = kind == PlannedTurnKind.CHALLENGE_PRIOR
        // A null intent is recorded as NONE, e.g. "plan:UNCERTAIN/NONE".
        val decision = RequestModeDecision(
            mode = mode,
            rulesVersion = PLAN_RULES_VERSION,
            matchedRule = "plan:${coverage.name}/${intent?.name ?: "NONE"}",
        )
        // Notices are raised only for a material reference with at least one candidate; an empty
        // list gives false.
        return PlannedExecution(
            decision = decision,
            retrieval = if (challenge) PlanRetrieval.FULL else proposed,
            challenge,
            clarifyFirst = unresolved.any { it.material && it.candidates.isNotEmpty() },
        )
    }

    /** Rules version recorded on plan-derived decisions. */
    const val PLAN_RULES_VERSION = 1
}
