/*
 * Suspending contract that turns a PlannerRequest into a PlanOutcome.
 */
package com.dordatro.desktop.core.agent.plan

interface TurnPlanner {
    suspend fun plan(request: PlannerRequest): PlanOutcome
}
