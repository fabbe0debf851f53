package com.dordatro.desktop.core.ai.eligibility

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * The [AgentModelProvider] twin of [EligibilityGatedAIProvider]: re-checks eligibility
 * at the start of every Personal stream call before delegating. Denied streams emit
 * [AIError.PersonalRouteNotEligible]; prepareRun keeps the interface's default.
 */
class EligibilityGatedAgentModelProvider(
    private val delegate: AgentModelProvider,
    private val route: PersonalRoute,
    private val workspaceId: WorkspaceId,
    private val guard: PersonalRouteEligibilityGuard,
) : AgentModelProvider {

    /**
     * Only stream is gated. prepareRun is not overridden, so it keeps the interface default with
     * no eligibility check.
     */
    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> = flow {
        // Inside flow, the guard runs on each collection rather than when stream() is called.
        val verdict = guard.check(workspaceId, route)
        when (verdict) {
            // The delegate is only reached on this branch.
            RouteEligibility.Eligible -> emitAll(delegate.stream(request))
            is RouteEligibility.Denied -> emit(
                AgentModelEvent.Failed(AIError.PersonalRouteNotEligible(verdict.reason)),
            )
        }
    }
}
