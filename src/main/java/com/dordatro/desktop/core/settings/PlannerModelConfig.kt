/*
 * Stores a PlannerModelSource for dordatroAi and for ownKey; absent fields default to
 * PLANNER_ALIAS and NONE respectively.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class PlannerModelConfig(
    val dordatroAi: PlannerModelSource = PlannerModelSource.PLANNER_ALIAS,
    val ownKey: PlannerModelSource = PlannerModelSource.NONE
)
