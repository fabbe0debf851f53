/*
 * Carries one turn plan as read-only properties set at construction; only intent, searchQuery,
 * exactPhrase and priorAnswerItemPath may be null.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.RequestConstraints
import com.dordatro.desktop.core.agent.UnresolvedReference
import com.dordatro.desktop.core.search.intent.QueryIntent

/**
 * As a data class, two plans are equal only when all twenty fields match, including fingerprint
 * and both version numbers, and copy() yields a changed plan.
 */
data class ValidatedTurnPlan(
    val kind: PlannedTurnKind,
    val retrieval: PlanRetrieval,
    val intent: QueryIntent?,
    val coverage: PlanCoverage,
    val standaloneQuestion: String,
    val searchQuery: String?,
    val priorTurns: List<PriorTurnRef>,
    val sources: List<String>,
    val locations: List<PlannedLocation>,
    val exactPhrase: String?,
    val searchTerms: List<String>,
    val requestedParts: List<String>,
    val unresolved: List<UnresolvedReference>,
    val answerLanguage: String,
    val constraints: RequestConstraints,
    val priorAnswerItemPath: String?,
    val execution: PlannedExecution,
    val schemaVersion: Int,
    val promptVersion: Int,
    val fingerprint: String
)
