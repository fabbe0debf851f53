package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class OpenAiCompatibleAIProvider(
    httpClient: HttpClient,
    private val endpoint: AIEndpointResolver,
    logger: Logger,
    /**
     * Whether to send attribution headers. Only takes effect when the resolved
     * config allows attribution as well.
     */
    private val attribution: Boolean = true,
) : AIProvider {

    /**
     * One transport per provider, shared by every run it streams.
     */
    private val transport = OpenAiChatCompletionsTransport(httpClient, logger)

    /**
     * Cold flow: the config is resolved again on every collection, so endpoint changes apply to
     * the next run without rebuilding the provider.
     */
    override fun stream(request: AIRequest): Flow<AIEvent> = flow {
        val config = endpoint.resolveConfig()
        if (config == null) {
            // A missing config fails the run instead of sending a request.
            emit(AIEvent.Failed(AIError.ProviderNotConfigured))
            return@flow
        }
        // Events the transport produces are forwarded to the collector in order, after the config
        // check has passed.
        emitAll(
            transport.stream(
                ChatCompletionsCall(
                    // Resolved per-request from baseUrl + /chat/completions.
                    url = chatCompletionsUrl(config.baseUrl),
                    bearer = { config.apiKey },
                    body = ChatCompletionRequestDto(
                        model = config.modelId,
                        messages = request.toWireMessages(),
                        stream = true,
                        // Asks the server to report token usage in the stream.
                        streamOptions = StreamOptionsDto(includeUsage = true),
                    ),
                    errors = ProviderStatusInterpreter(config.invalidKeyStatuses),
                    attribution = attribution && config.attribution,
                    // Per-run metadata passed through to the transport.
                    metadata = request.metadata,
                    extraHeaders = config.extraHeaders,
                    auth = config.auth,
                ),
            ),
        )
    }

    /** `{baseUrl}/chat/completions`, tolerating a trailing slash on the base. */
    private fun chatCompletionsUrl(baseUrl: String): String =
        baseUrl.trimEnd('/') + "/chat/completions"
}
