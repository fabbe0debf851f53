/*
 * Routes each AI request to a provider chosen for this workspace. When the returned flow is
 * collected, the resolver's configuration sends the request to the own-key provider, the optional
 * local provider or the server provider, or a single Failed event is emitted instead. Requests to
 * the own-key and server providers first pass through protect, which redacts them when the egress
 * policy requires it. If redaction is needed but cannot be done, protect emits a failure and the
 * flow ends without sending anything. The local route sends the request unchanged.
 */
package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.EgressPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

internal class RouteAwareAIProvider(
    private val workspaceId: WorkspaceId,
    private val resolver: WorkspaceAiConfigurationResolver,
    private val ownKey: AIProvider,
    private val dordatroAi: suspend () -> AIProvider?,
    private val logger: Logger,
    private val egressPolicy: EgressPolicy? = null,
    private val redaction: RedactionService? = null,
    private val local: AIProvider? = null,
) : AIProvider {
    /**
     * The configuration is resolved inside flow, so it is read again on each collection, and a
     * change applies only to later collections.
     */
    override fun stream(request: AIRequest): Flow<AIEvent> =
        flow {
            when (val config = resolver.resolve(workspaceId)) {
                is WorkspaceAiConfiguration.OwnKey -> {
                    // A null result means protect has already emitted Failed, so returning ends
                    // the flow with only that event.
                    val send = protect(request) ?: return@flow
                    emitAll(ownKey.stream(send))
                }
                is WorkspaceAiConfiguration.Local -> {
                    val provider = local
                    if (provider == null) {
                        logger.warn("ai_route_unavailable", "reason" to "LOCAL_NOT_WIRED")
                        emit(AIEvent.Failed(AIError.LocalModelNotReady))
                        return@flow
                    }
                    emitAll(provider.stream(request))
                }
                is WorkspaceAiConfiguration.DordatroAi -> {
                    // The server provider is fetched on every collection; null is reported as
                    // ProviderNotConfigured.
                    val provider = dordatroAi()
                    if (provider != null) {
                        val send = protect(request) ?: return@flow
                        emitAll(provider.stream(send))
                    } else {
                        logger.warn("ai_route_unavailable", "reason" to "SERVER_NOT_CONFIGURED")
                        emit(AIEvent.Failed(AIError.ProviderNotConfigured))
                    }
                }
                is WorkspaceAiConfiguration.Unavailable -> {
                    logger.warn("ai_route_unavailable", "reason" to config.reason.name)
                    emit(AIEvent.Failed(config.refusal()))
                }
            }
        }

    /**
     * Returns the request to send, redacted when the egress policy requires it,
     * or null after emitting a failure when redaction is required but not possible.
     */
    private suspend fun FlowCollector<AIEvent>.protect(request: AIRequest): AIRequest? {
        // A missing policy and a false answer both skip redaction.
        if (egressPolicy?.redactionRequired() != true) return request

        val service = redaction
        if (service == null) {
            logger.warn("ai_personal_redaction_unavailable")
            emit(AIEvent.Failed(AIError.TeamRedactionUnavailable))
            return null
        }
        return try {
            service.redact(request).request
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            // Only the exception's class name is logged, not its message.
            logger.warn(
                "ai_personal_redaction_unavailable",
                "cause" to error::class.simpleName,
            )
            emit(AIEvent.Failed(AIError.TeamRedactionUnavailable))
            null
        }
    }
}
