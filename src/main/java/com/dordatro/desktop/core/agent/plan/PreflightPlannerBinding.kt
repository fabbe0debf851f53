/*
 * Returns the one planner binding given at construction for every run binding it is asked about,
 * null included.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.agent.ModelBinding

/**
 * The planner binding the run's preflight resolved alongside the run binding; null when the route
 * advertises no planner model.
 */
class PreflightPlannerBinding(private val planner: ModelBinding?) : PlannerBindingSource {
    override suspend fun plannerBinding(run: ModelBinding): ModelBinding? = planner
}
