package com.dordatro.desktop.core.ai.eligibility

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIRequest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * An [AIProvider] decorator that re-checks eligibility at the start of every
 * Personal stream call before delegating. Eligible delegates to the wrapped provider
 * unchanged; a denied verdict emits a single [AIError.PersonalRouteNotEligible] and
 * never reaches the delegate.
 */
class EligibilityGatedAIProvider(
    private val delegate: AIProvider,
    private val route: PersonalRoute,
    private val workspaceId: WorkspaceId,
    private val guard: PersonalRouteEligibilityGuard,
) : AIProvider {

    override fun stream(request: AIRequest): Flow<AIEvent> = flow {
        // Because the check sits inside the flow builder, it runs on every collection rather than
        // once when stream() is called. A flow collected later therefore sees the verdict current
        // at that time.
        val verdict = guard.check(workspaceId, route)
        when (verdict) {
            // The delegate is only reached on this branch, and it gets the request unchanged.
            RouteEligibility.Eligible -> emitAll(delegate.stream(request))
            is RouteEligibility.Denied -> emit(
                AIEvent.Failed(AIError.PersonalRouteNotEligible(verdict.reason)),
            )
        }
    }
}
