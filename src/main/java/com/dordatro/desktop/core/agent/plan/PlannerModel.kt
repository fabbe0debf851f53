/*
 * Planner model outcomes: a selected binding, no planning, or a missing or mismatched alias.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.agent.ModelBinding

sealed interface PlannerModel {
    data class Selected(
        val binding: ModelBinding,
    ) : PlannerModel

    data object NotPlanned : PlannerModel

    data object AliasAbsent : PlannerModel
}
