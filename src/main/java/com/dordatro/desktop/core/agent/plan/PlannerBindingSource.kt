package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.agent.ModelBinding

/**
 * Supplies the [ModelBinding] the turn planner uses, given the run's binding.
 */
interface PlannerBindingSource {
    /**
     * May return null, and callers must handle the absence of a binding.
     */
    suspend fun plannerBinding(run: ModelBinding): ModelBinding?
}
