package com.dordatro.desktop.core.ai

import io.ktor.client.statement.HttpResponse
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.ProducerScope

// Marks `headers` as the instant connect returned a response, then hands the
// response to the transport.
internal suspend fun handleRunResponse(
    transport: OpenAiChatCompletionsTransport,
    scope: ProducerScope<AIEvent>,
    spec: OpenAiChatCompletionsTransport.RequestSpec,
    protocol: OpenAiChatCompletionsTransport.StreamProtocol,
    phases: OpenAiChatCompletionsTransport.Phases,
    response: HttpResponse,
) {
    // Marked before handleResponse reads the body, so the mark excludes time spent streaming and
    // parsing.
    phases.headers = TimeSource.Monotonic.markNow()
    transport.handleResponse(scope, spec, response, protocol, phases)
}
