package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.logging.Logger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Routes each request by [route]: anything other than [AiRoute.LOCAL] is
 * delegated to the provider returned by [resolve]; the local route is gated
 * by the remembered team policy ([rememberedPolicyMode]) before it is handed
 * to the provider returned by [local].
 *
 * [resolve] is called fresh per [stream] call, not captured once at
 * construction.
 */
class TeamWorkspaceAIProvider(
    private val resolve: () -> AIProvider?,
    private val logger: Logger,
    private val route: suspend () -> AiRoute? = { null },
    private val local: suspend () -> AIProvider? = { null },
    private val rememberedPolicyMode: suspend () -> TeamAiPolicyMode? = { null },
) : AIProvider {

    // Both flows are cold, so route(), resolve() and the policy lookup run again on every
    // collection, not when stream() is called.
    override fun stream(request: AIRequest): Flow<AIEvent> = flow {
        val currentRoute = route()
        // A null route, which is the default, counts as non-local, so only an explicit LOCAL
        // reaches the policy check.
        if (currentRoute != AiRoute.LOCAL) {
            val delegate = resolve()
            if (delegate == null) {
                logger.warn("team_ai_gateway_unavailable")
                emit(AIEvent.Failed(AIError.TeamGatewayUnavailable))
                return@flow
            }
            emitAll(delegate.stream(request))
            return@flow
        }
        emitAll(localStream(request))
    }

    private fun localStream(request: AIRequest): Flow<AIEvent> = flow {
        // An unknown policy blocks the local route instead of allowing it, and reports the gateway
        // as unavailable rather than the policy as disabled.
        when (rememberedPolicyMode()) {
            null -> {
                logger.warn("team_ai_local_policy_unknown")
                emit(AIEvent.Failed(AIError.TeamGatewayUnavailable))
            }
            TeamAiPolicyMode.DISABLED -> {
                logger.warn("team_ai_local_policy_disabled")
                emit(AIEvent.Failed(AIError.TeamPolicyDisabled))
            }
            TeamAiPolicyMode.ALLOWED, TeamAiPolicyMode.REDACTION_REQUIRED -> {
                // local() is only queried once the policy permits the local route.
                val provider = local()
                if (provider == null) {
                    emit(AIEvent.Failed(AIError.LocalModelNotReady))
                } else {
                    // REDACTION_REQUIRED is streamed to the local provider unchanged.
                    emitAll(provider.stream(request))
                }
            }
        }
    }
}
