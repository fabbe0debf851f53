package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AgentCompletionsCall
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.ProviderStatusInterpreter
import com.dordatro.desktop.core.ai.withMaxTokensField
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlin.math.min

/**
 * Talks to the user-configured OpenAI-compatible endpoint through the shared
 * [OpenAiChatCompletionsTransport].
 *
 * The endpoint and model are re-resolved at the start of every call and
 * checked against the run's binding; a mismatch fails closed. A binding
 * mismatch never echoes either endpoint into the log.
 */
class OwnKeyAgentModelProvider(
    httpClient: HttpClient,
    private val providerSettings: AIProviderSettings,
    private val logger: Logger,
) : AgentModelProvider {

    private val transport = OpenAiChatCompletionsTransport(httpClient, logger)

    /**
     * The flow is cold, so settings are resolved on each collection, not when stream is called.
     */
    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> = flow {
        val config = providerSettings.resolveConfig()
        if (config == null) {
            emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
            return@flow
        }
        // The configured URL is normalized the same way as the binding's identity before
        // comparing, so equal endpoints written differently still match.
        val endpoint = ModelBinding.normalizeEndpoint(config.baseUrl)
        // Only the route is logged, never the endpoint or the model id.
        if (endpoint != request.binding.endpointIdentity || config.modelId != request.binding.modelId) {
            logger.warn("agent_binding_changed", "route" to request.binding.route.name)
            emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
            return@flow
        }

        // Attribution headers are sent only when the configuration asks for them.
        val attributionHeaders =
            if (config.attribution) OpenAiChatCompletionsTransport.ATTRIBUTION_HEADERS else emptyMap()
        // Later map entries win, so configured extra headers override attribution headers and the
        // Idempotency-Key overrides a configured header with the exact same name.
        val headers = attributionHeaders + config.extraHeaders +
            ("Idempotency-Key" to request.idempotencyKey)
        // The output cap is the lower of the request's and the binding's maximum.
        val outputCap = min(request.maxOutputTokens, request.binding.maxOutputTokens)

        // The body's model id comes from the binding, which equals the configured model id after
        // the check above.
        val events = transport.streamAgent(
            AgentCompletionsCall(
                url = chatCompletionsUrl(endpoint),
                bearer = { config.apiKey },
                body = request.toWireBody(model = request.binding.modelId, maxTokens = outputCap)
                    .withMaxTokensField(config.maxTokensField)
                    .withoutSchemaKeywords(config.toolSchemaOmitKeywords),
                errors = ProviderStatusInterpreter(config.invalidKeyStatuses),
                headers = headers,
                metadata = request.metadata,
                auth = config.auth,
                timings = request.timings,
            ),
        )
        emitAll(events)
    }

    private fun chatCompletionsUrl(baseUrl: String): String =
        baseUrl.trimEnd('/') + "/chat/completions"
}
