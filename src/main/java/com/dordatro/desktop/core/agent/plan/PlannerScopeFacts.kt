/*
 * Scope facts handed to the planner: a digest scope summary plus the language recorded for each
 * cited document version.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

data class PlannerScopeFacts(
    val summary: DigestScopeSummary,
    val citedLanguages: Map<DocumentVersionId, String>,
) {
    companion object {
        val EMPTY = PlannerScopeFacts(
            summary = DigestScopeSummary(emptyList(), 0, emptyMap()),
            citedLanguages = emptyMap(),
        )
    }
}
