/*
 * Sends one OpenAI-style chat/completions POST and turns the response into a flow of events.
 * stream and streamAgent each build a RequestSpec and call execute, which resolves the key, sets
 * headers and body, and hands the open response to a handler; the transport exceptions it catches
 * come back as AIError. readChunks reads the body as SSE lines or as one JSON completion, passes
 * each decoded chunk on in order, and ends with Done, Cut or Failed. The agent stream collects
 * text and tool-call fragments in an AgentTurn and closes with its Completed event. A Phases
 * object per request marks headers and the first token for timings.
 */
package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentUsage
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.ai.agent.WireToolNames
import com.dordatro.desktop.core.ai.provider.AuthSpec
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Streams OpenAI-compatible `chat/completions` requests over SSE. One transport serves the own-key
 * endpoints, the local engine and the gateway; each call brings its own [ErrorInterpreter], so the
 * failures come back as the neutral [AIError]s. Only status codes, error codes and counts are
 * logged, never prompts or outputs.
 */
class OpenAiChatCompletionsTransport(
    private val httpClient: HttpClient,
    private val logger: Logger,
) {
    /** What one request sends, shared by the text and the agent stream. */
    class RequestSpec(
        val url: String,
        val bearer: suspend () -> String,
        val body: ChatCompletionRequestDto,
        val errors: ErrorInterpreter,
        val headers: Map<String, String>,
        val auth: AuthSpec,
    )

    /** How a successful response frames its body. */
    enum class StreamProtocol {
        /** `text/event-stream`: one chunk per `data:` event, ended by `[DONE]`. */
        SSE,

        /** A single JSON completion: the server ignored `stream`. */
        JSON,
    }

    /** Marks of one request's phases, for the usage timings. */
    class Phases(val start: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()) {
        /** When the response headers arrived. */
        var headers: TimeSource.Monotonic.ValueTimeMark? = null

        /** When the first generated token arrived. */
        var firstToken: TimeSource.Monotonic.ValueTimeMark? = null
    }

    /** Streams a plain answer: [AIEvent.Started], text deltas, then Completed or Failed. */
    fun stream(call: ChatCompletionsCall): Flow<AIEvent> = channelFlow {
        // Attribution headers come first and extraHeaders are added after them, so an extra header
        // with the same name wins.
        val spec = RequestSpec(
            url = call.url,
            bearer = call.bearer,
            body = call.body,
            errors = call.errors,
            headers = (if (call.attribution) ATTRIBUTION_HEADERS else emptyMap()) + call.extraHeaders,
            auth = call.auth,
        )
        // Created before execute, so the start mark also covers resolving the key and connecting.
        val phases = Phases()
        val failure = execute(spec) { response ->
            handleRunResponse(this@OpenAiChatCompletionsTransport, this, spec, protocolOf(response), phases, response)
        }
        if (failure != null) {
            // Only exceptions caught by execute reach here; they are logged without a status code
            // and sent as one Failed event.
            logFailure(spec, failure, null)
            send(AIEvent.Failed(failure))
        } else {
            // Logged whenever execute returned without a caught exception, with counts and
            // duration only.
            logger.info(
                "ai_stream_finished",
                "contextItems" to call.metadata.contextItemCount,
                "historyMessages" to call.metadata.historyMessageCount,
                "durationMs" to phases.start.elapsedNow().inWholeMilliseconds,
            )
        }
    }

    /**
     * Streams one agent turn: [AgentModelEvent.Started], text and tool-call deltas, then
     * Completed with the assembled calls, or Failed.
     */
    fun streamAgent(call: AgentCompletionsCall): Flow<AgentModelEvent> = channelFlow {
        // The agent call's headers are used as given; no attribution headers are added.
        val spec = RequestSpec(call.url, call.bearer, call.body, call.errors, call.headers, call.auth)
        val phases = Phases()
        val failure = execute(spec) { response ->
            phases.headers = TimeSource.Monotonic.markNow()
            // Recorded before the status check, so failed responses also add their header time.
            call.timings?.add(STEP_HEADERS, (phases.headers!! - phases.start).inWholeNanoseconds)
            // A non-2xx status is sent from inside the handler, so execute returns null and no
            // second Failed follows.
            if (!response.status.isSuccess()) {
                send(AgentModelEvent.Failed(httpFailure(spec, response)))
                return@execute
            }
            send(AgentModelEvent.Started)
            val turn = AgentTurn()
            val ended = readChunks(response, protocolOf(response), spec.errors, phases) { chunk ->
                for (choice in chunk.choices) {
                    choice.delta?.content?.takeIf { it.isNotEmpty() }?.let { text ->
                        turn.text.append(text)
                        send(AgentModelEvent.TextDelta(text))
                    }
                    choice.delta?.toolCalls?.forEach { delta ->
                        val partial = turn.calls.getOrPut(delta.index) { PartialCall() }
                        delta.id?.let { partial.id = it }
                        delta.function?.name?.let { partial.name.append(it) }
                        delta.function?.arguments?.let { partial.arguments.append(it) }
                        send(
                            AgentModelEvent.ToolCallDelta(
                                index = delta.index,
                                id = delta.id,
                                name = delta.function?.name?.let(WireToolNames::decode),
                                argumentsDelta = delta.function?.arguments.orEmpty(),
                            ),
                        )
                    }
                    // The last finish reason seen wins.
                    choice.finishReason?.let { turn.finish = it }
                }
                // The last usage block seen wins.
                chunk.usage?.let { turn.usage = it }
            }
            // Stream time is measured from the headers mark, whatever way the stream ended.
            call.timings?.add(STEP_STREAM, phases.headers!!.elapsedNow().inWholeNanoseconds)
            when (ended) {
                is StreamEnd.Failed -> send(AgentModelEvent.Failed(ended.error))
                StreamEnd.Cut -> send(AgentModelEvent.Failed(AIError.StreamInterrupted))
                // complete may itself return Failed when a tool call is malformed.
                StreamEnd.Done -> send(turn.complete())
            }
        }
        if (failure != null) {
            logFailure(spec, failure, null)
            send(AgentModelEvent.Failed(failure))
        }
    }

    /**
     * Reads a response of the plain stream into [scope]; a non-2xx status becomes one Failed
     * event worded by the spec's interpreter.
     */
    internal suspend fun handleResponse(
        scope: ProducerScope<AIEvent>,
        spec: RequestSpec,
        response: HttpResponse,
        protocol: StreamProtocol,
        phases: Phases,
    ) {
        // Same status handling as the agent stream: one Failed event worded by the spec's
        // interpreter, and nothing else.
        if (!response.status.isSuccess()) {
            scope.send(AIEvent.Failed(httpFailure(spec, response)))
            return
        }
        scope.send(AIEvent.Started)
        var usage: UsageDto? = null
        var timings: TimingsDto? = null
        val ended = readChunks(response, protocol, spec.errors, phases) { chunk ->
            for (choice in chunk.choices) {
                // Empty content fragments are skipped, so no empty TextDelta is sent.
                choice.delta?.content?.takeIf { it.isNotEmpty() }?.let { scope.send(AIEvent.TextDelta(it)) }
            }
            chunk.usage?.let { usage = it }
            chunk.timings?.let { timings = it }
        }
        when (ended) {
            is StreamEnd.Failed -> scope.send(AIEvent.Failed(ended.error))
            StreamEnd.Cut -> scope.send(AIEvent.Failed(AIError.StreamInterrupted))
            // usageOf may return null, and Completed then carries no usage.
            StreamEnd.Done -> scope.send(AIEvent.Completed(usageOf(usage, timings, phases)))
        }
    }

    /** Sends the request and hands the open response to [handle]; returns the failure, if any. */
    private suspend fun execute(spec: RequestSpec, handle: suspend (HttpResponse) -> Unit): AIError? =
        try {
            // The key is resolved inside the try, so an IOException thrown while resolving it is
            // mapped like a network failure.
            val key = spec.bearer()
            // The response stays open only while the handler runs, so the body must be read inside
            // it.
            httpClient.preparePost(spec.url) { configure(spec, key) }.execute { handle(it) }
            null
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so a cancelled collector is never reported as an AIError.
            throw cause
        } catch (cause: HttpRequestTimeoutException) {
            // Caught before IOException, which Ktor's timeout exception extends, so timeouts keep
            // their own error.
            AIError.Timeout
        } catch (cause: IOException) {
            AIError.NetworkUnavailable
        }

    private fun HttpRequestBuilder.configure(spec: RequestSpec, key: String) {
        // The header name and the value built from the key both come from the route's AuthSpec.
        header(spec.auth.header, spec.auth.headerValue(key))
        // SSE is asked for, but a server may still answer with plain JSON; protocolOf tells them
        // apart.
        header(HttpHeaders.Accept, "text/event-stream")
        spec.headers.forEach { (name, value) -> header(name, value) }
        contentType(ContentType.Application.Json)
        // explicitNulls off drops null fields from the body, and encodeDefaults on sends the
        // non-null defaults.
        setBody(WIRE_JSON.encodeToString(ChatCompletionRequestDto.serializer(), spec.body))
    }

    private fun protocolOf(response: HttpResponse): StreamProtocol {
        val type = response.headers[HttpHeaders.ContentType].orEmpty()
        // Any other or missing content type is read as SSE.
        return if (type.startsWith("application/json")) StreamProtocol.JSON else StreamProtocol.SSE
    }

    private suspend fun httpFailure(spec: RequestSpec, response: HttpResponse): AIError {
        val status = response.status.value
        // The error body is read only when the interpreter asks for it; a failed read counts as no
        // body.
        val body = if (spec.errors.readsErrorBody) runCatching { response.bodyAsText() }.getOrNull() else null
        val error = spec.errors.interpretHttpFailure(status, body)
        // Only the interpreter's wire code is logged, never the body itself.
        logFailure(spec, error, status, spec.errors.wireCode(body))
        return error
    }

    private fun logFailure(spec: RequestSpec, error: AIError, status: Int?, wireCode: String? = null) {
        logger.warn(
            "ai_request_failed",
            "errorCode" to error.code,
            "status" to status,
            "wireCode" to wireCode,
            "gateway" to spec.errors.isDordatroGateway,
        )
    }

    private sealed interface StreamEnd {
        /** The stream finished: `[DONE]`, a finish reason, or a whole JSON body. */
        data object Done : StreamEnd

        /** The body ended before the stream said it was finished. */
        data object Cut : StreamEnd

        /**
         * The stream carried or ended in an error the interpreter recognised, or a chunk that
         * would not decode.
         */
        data class Failed(val error: AIError) : StreamEnd
    }

    /** Decodes the body's chunks in order and hands each to [onChunk]. */
    private suspend fun readChunks(
        response: HttpResponse,
        protocol: StreamProtocol,
        errors: ErrorInterpreter,
        phases: Phases,
        onChunk: suspend (StreamChunkDto) -> Unit,
    ): StreamEnd {
        // A plain JSON body is read whole and treated as one chunk.
        if (protocol == StreamProtocol.JSON) {
            val body = try {
                response.bodyAsText()
            } catch (cause: IOException) {
                return StreamEnd.Cut
            }
            // The body is first offered to the error interpreter, so an error object is not
            // mistaken for a completion.
            errors.interpretErrorFrame(body)?.let { return StreamEnd.Failed(it) }
            val chunk = decodeCompletion(body) ?: return StreamEnd.Failed(AIError.InvalidResponse)
            // The first-token mark is set when the whole body has arrived, so prompt time covers
            // the full response.
            phases.firstToken = TimeSource.Monotonic.markNow()
            onChunk(chunk)
            return StreamEnd.Done
        }
        val parser = SseLineParser()
        val channel = response.bodyAsChannel()
        var finished = false
        // Returns null to keep reading; any non-null result ends the loop with that outcome.
        suspend fun take(event: SseLineParser.SseEvent?): StreamEnd? {
            when (event) {
                null -> return null
                SseLineParser.SseEvent.Done -> return StreamEnd.Done
                is SseLineParser.SseEvent.Data -> {
                    // A data frame is read as an error only when it is one: an error event, or an
                    // envelope with no choices from an interpreter that reads error bodies.
                    if (event.eventName == "error" || (errors.readsErrorBody && isErrorEnvelope(event.payload))) {
                        // A frame the interpreter does not recognise falls through and is decoded
                        // as an ordinary chunk.
                        errors.interpretErrorFrame(event.payload)?.let { return StreamEnd.Failed(it) }
                    }
                    val chunk = try {
                        WIRE_JSON.decodeFromString(StreamChunkDto.serializer(), event.payload)
                    } catch (cause: SerializationException) {
                        return StreamEnd.Failed(AIError.InvalidResponse)
                    } catch (cause: IllegalArgumentException) {
                        return StreamEnd.Failed(AIError.InvalidResponse)
                    }
                    // The first chunk with any delta sets the mark, even if its content is empty.
                    if (phases.firstToken == null && chunk.choices.any { it.delta != null }) {
                        phases.firstToken = TimeSource.Monotonic.markNow()
                    }
                    // Remembered so a stream that closes without [DONE] after a finish reason
                    // still counts as Done.
                    if (chunk.choices.any { it.finishReason != null }) finished = true
                    onChunk(chunk)
                    return null
                }
            }
        }
        try {
            while (true) {
                // A null line means the channel has closed.
                val line = channel.readUTF8Line() ?: break
                take(parser.onLine(line))?.let { return it }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: IOException) {
            return StreamEnd.Cut
        }
        // Lets the parser flush an event still pending when the body ends.
        take(parser.onStreamEnd())?.let { return it }
        // Some servers close after the finish reason (and the usage chunk) without `[DONE]`.
        return if (finished) StreamEnd.Done else StreamEnd.Cut
    }

    /** A non-streamed completion `{choices: [{message, finish_reason}], usage}` as one chunk. */
    private fun decodeCompletion(body: String): StreamChunkDto? = try {
        val root = WIRE_JSON.parseToJsonElement(body).jsonObject
        // A body without choices gives an empty choice list rather than a failure.
        val choices = (root["choices"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { element ->
            val choice = element.jsonObject
            val message = choice["message"] as? JsonObject
            // The finished message is reshaped into a delta, with tool calls indexed by position,
            // so it goes through the same onChunk path as a streamed chunk.
            val delta = message?.let { WIRE_JSON.decodeFromJsonElement(CompletedMessageDto.serializer(), it) }
            ChoiceDto(
                delta = delta?.let { m ->
                    DeltaDto(
                        content = m.content,
                        toolCalls = m.toolCalls?.mapIndexed { index, call ->
                            WireToolCallDeltaDto(index, call.id, call.type, WireFunctionDeltaDto(call.function.name, call.function.arguments))
                        },
                    )
                },
                finishReason = (choice["finish_reason"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNullSafe(),
            )
        }
        val usage = root["usage"]?.let { WIRE_JSON.decodeFromJsonElement(UsageDto.serializer(), it) }
        StreamChunkDto(choices = choices, usage = usage)
    } catch (cause: SerializationException) {
        null
    } catch (cause: IllegalArgumentException) {
        null
    }

    /**
     * JsonNull is a JsonPrimitive whose content is the text null, so it is mapped to a real null
     * here.
     */
    private fun kotlinx.serialization.json.JsonPrimitive.contentOrNullSafe(): String? =
        if (this is kotlinx.serialization.json.JsonNull) null else content

    @kotlinx.serialization.Serializable
    private data class CompletedMessageDto(
        val content: String? = null,
        @kotlinx.serialization.SerialName("tool_calls") val toolCalls: List<WireToolCallDto>? = null,
    )

    private fun usageOf(usage: UsageDto?, timings: TimingsDto?, phases: Phases): AIUsage? {
        val firstToken = phases.firstToken
        /**
         * Server timings win; otherwise start to first token is prompt time and first token to now
         * is completion time. With the first token at 800 ms and usageOf at 2_300 ms, that gives
         * 800 and 1_500.
         */
        val promptMillis = timings?.promptMs?.toLong()
            ?: firstToken?.let { (it - phases.start).inWholeMilliseconds }
        val completionMillis = timings?.predictedMs?.toLong()
            ?: firstToken?.elapsedNow()?.inWholeMilliseconds
        /**
         * With no usage and no timing at all, Completed carries null instead of an empty usage.
         */
        if (usage == null && promptMillis == null && completionMillis == null) return null
        return AIUsage(
            promptTokens = usage?.promptTokens,
            completionTokens = usage?.completionTokens,
            promptMillis = promptMillis,
            completionMillis = completionMillis,
        )
    }

    private class PartialCall {
        var id: String? = null
        val name = StringBuilder()
        val arguments = StringBuilder()
    }

    /** The fragments of one agent turn, assembled as they stream in. */
    private class AgentTurn {
        val text = StringBuilder()
        /**
         * Sorted by index, so the tool calls come out in index order whatever order their
         * fragments arrived in.
         */
        val calls = sortedMapOf<Int, PartialCall>()
        var finish: String? = null
        var usage: UsageDto? = null

        fun complete(): AgentModelEvent {
            val reason = when (finish) {
                "stop" -> FinishReason.STOP
                "tool_calls", "function_call" -> FinishReason.TOOL_CALLS
                "length" -> FinishReason.LENGTH
                // With no finish reason, the presence of tool calls decides between STOP and
                // TOOL_CALLS.
                null -> if (calls.isEmpty()) FinishReason.STOP else FinishReason.TOOL_CALLS
                else -> FinishReason.OTHER
            }
            val complete = mutableListOf<ToolCall>()
            val truncated = mutableListOf<String>()
            // A call without an id gets call_ followed by its index.
            for ((index, call) in calls) {
                val name = WireToolNames.decode(call.name.toString())
                // Blank arguments stand for an empty object.
                val arguments = call.arguments.toString().ifBlank { "{}" }
                // Only a JSON object counts; an array, a primitive or broken text gives null.
                val parsed = runCatching { WIRE_JSON.parseToJsonElement(arguments) as? JsonObject }.getOrNull()
                when {
                    // A call cut off by the output cap is reported by name, not run.
                    parsed == null && reason == FinishReason.LENGTH -> truncated += name
                    // One malformed call, or one with an empty name, fails the whole turn and
                    // drops the calls already gathered.
                    parsed == null || name.isEmpty() -> return AgentModelEvent.Failed(AIError.MalformedToolCall)
                    else -> complete += ToolCall(id = call.id ?: "call_$index", name = name, arguments = arguments)
                }
            }
            return AgentModelEvent.Completed(
                finishReason = reason,
                text = text.toString(),
                toolCalls = complete,
                usage = usage?.let {
                    AgentUsage(
                        promptTokens = it.promptTokens,
                        completionTokens = it.completionTokens,
                        cachedPromptTokens = it.promptTokensDetails?.cachedTokens,
                    )
                },
                truncatedCalls = truncated,
            )
        }
    }

    companion object {
        /** OpenRouter-style app attribution, sent where the endpoint's config allows it. */
        val ATTRIBUTION_HEADERS: Map<String, String> = mapOf("X-Title" to "Dordatro")

        private const val STEP_HEADERS = "modelHeaders"
        private const val STEP_STREAM = "modelStream"

        /**
         * ignoreUnknownKeys lets extra provider fields pass without failing decoding.
         */
        private val WIRE_JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }
    }
}

/**
 * True for {"error": {...}} and false for a chunk with choices, for a payload that is not an
 * object and for text that does not parse.
 */
private fun isErrorEnvelope(payload: String): Boolean = runCatching {
    Json.parseToJsonElement(payload).jsonObject.let { "choices" !in it && ("code" in it || "error" in it) }
}.getOrDefault(false)
