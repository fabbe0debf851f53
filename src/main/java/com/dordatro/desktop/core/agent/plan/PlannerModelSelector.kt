/*
 * Decides which model, if any, plans a turn, based on the run's route and the setting for that
 * route. A planner alias from the binding source is used only when it matches the run binding's
 * route, endpoint identity and policy hash. Otherwise the result is AliasAbsent, not a fallback to
 * the run model.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.settings.PlannerModelConfig
import com.dordatro.desktop.core.settings.PlannerModelSource

class PlannerModelSelector(
    private val config: PlannerModelConfig,
    private val source: PlannerBindingSource,
) {
    suspend fun select(run: ModelBinding): PlannerModel {
        // Local runs are never planned, whatever the settings say.
        val choice = when (run.route) {
            AiRoute.DORDATRO_AI -> config.dordatroAi
            AiRoute.OWN_KEY -> config.ownKey
            AiRoute.LOCAL -> PlannerModelSource.NONE
        }
        val planner = when (choice) {
            PlannerModelSource.NONE -> return PlannerModel.NotPlanned
            PlannerModelSource.RUN_MODEL -> return PlannerModel.Selected(run)
            PlannerModelSource.PLANNER_ALIAS -> source.plannerBinding(run)
        }
        // A null alias counts as a mismatch, so the !! below is reached only when planner is
        // non-null.
        val sameEndpoint = planner != null &&
            planner.route == run.route &&
            planner.endpointIdentity == run.endpointIdentity &&
            planner.policyHash == run.policyHash
        return if (sameEndpoint) PlannerModel.Selected(planner!!) else PlannerModel.AliasAbsent
    }
}
