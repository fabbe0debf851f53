package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.RequestMode
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.search.evidence.EvidencePack

/** Whether a planned turn used the work the overlap stage issued. */
object OverlapUse {
    /**
     * True when a TRANSFORM_PRIOR or ELABORATE_PRIOR plan with REUSE_PRIOR or TARGETED
     * retrieval carries the latest prior turn among its prior turns.
     */
    fun prior(path: TurnPath, latest: PriorTurn?): Boolean {
        // Bypassed and fallback paths carry no plan, so they never count as reuse.
        val plan = (path as? TurnPath.Plan)?.plan ?: return false
        if (latest == null || plan.kind !in REUSE_KINDS) return false
        if (plan.execution.retrieval !in setOf(PlanRetrieval.REUSE_PRIOR, PlanRetrieval.TARGETED)) return false
        // Matches by turnId alone, so the latest turn may sit anywhere among the prior turns.
        return plan.priorTurns.any { it.turnId == latest.turnId }
    }

    /**
     * True when a NEW_QUESTION or FOLLOW_UP_NEW_FACTS plan asks for exactly the work the
     * speculative pack did: FULL retrieval in FOCUSED mode, the pack's intent, no sources,
     * locations, exact phrase, search terms or search query, and the same question text.
     */
    fun speculative(path: TurnPath, literal: String, pack: EvidencePack): Boolean {
        val plan = (path as? TurnPath.Plan)?.plan ?: return false
        if (plan.kind !in SPECULATIVE_KINDS) return false
        if (plan.execution.retrieval != PlanRetrieval.FULL) return false
        if (plan.execution.decision.mode != RequestMode.FOCUSED) return false
        if (plan.intent != pack.intent) return false
        if (plan.sources.isNotEmpty() || plan.locations.isNotEmpty()) return false
        // Any extra search constraint means the plan asks for other work than the pack did.
        if (plan.exactPhrase != null || plan.searchTerms.isNotEmpty() || plan.searchQuery != null) return false
        // Only surrounding whitespace may differ; any change inside the question fails the match.
        return plan.standaloneQuestion.trim() == literal.trim()
    }

    private val REUSE_KINDS = setOf(
        PlannedTurnKind.TRANSFORM_PRIOR,
        PlannedTurnKind.ELABORATE_PRIOR,
    )

    private val SPECULATIVE_KINDS = setOf(
        PlannedTurnKind.NEW_QUESTION,
        PlannedTurnKind.FOLLOW_UP_NEW_FACTS,
    )
}
