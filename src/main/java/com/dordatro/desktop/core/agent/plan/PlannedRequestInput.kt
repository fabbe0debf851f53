/*
 * Carries the validated plan, typed message, handles, scoped documents and prior turns into
 * PlannedRequestBuilder.build; a prior turn is read only when a plan ref names its turnId.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.search.intent.ScopedDocument

class PlannedRequestInput(
    val plan: ValidatedTurnPlan,
    val message: String,
    val handles: RunHandles,
    val documents: List<ScopedDocument>,
    val priorTurns: List<PriorTurn>,
    /** Location coordinates that fall outside their source span. */
    val unresolvableLocations: List<PlannedLocation> = emptyList(),
)
