/*
 * Runs OpenAiChatCompletionsTransport.streamAgent against a local LlmStandIn server over a real
 * ktor client on the Java engine. The first test makes two rounds. A question comes back as a
 * streamed tool call; then the same history, extended with the assistant's tool call and a tool
 * message, comes back as a streamed text answer. The second test sends the wrong bearer and
 * expects the stream to consist of one authentication failure event.
 */
package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.stubs.llm.LlmStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OpenAiChatCompletionsTransportTest {
    /**
     * Discards every log event, so the tests produce no log output.
     */
    private val logger = object : Logger {
        override fun info(event: String, vararg fields: Pair<String, Any?>) = Unit
        override fun warn(event: String, vararg fields: Pair<String, Any?>) = Unit
        override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) = Unit
    }

    /**
     * The only tool offered. Its wire name uses a double underscore, and the first test expects
     * the assembled call to carry the dotted name knowledge.search instead.
     */
    private val search = WireToolDto(
        type = "function",
        function = WireFunctionDto(
            name = "knowledge__search",
            description = "Search the documents.",
            parameters = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") { putJsonObject("query") { put("type", "string") } }
                putJsonArray("required") { add(JsonPrimitive("query")) }
            },
        ),
    )

    /**
     * Builds a streaming request to the server's /chat/completions with key as the bearer.
     * OwnKeyStatusInterpreter is the error mapping whose result the second test checks, and the
     * metadata counts mirror the message list and the single tool.
     */
    private fun call(standIn: LlmStandIn, key: String, messages: List<WireMessageDto>) = AgentCompletionsCall(
        url = standIn.baseUrl + "/chat/completions",
        bearer = { key },
        body = ChatCompletionRequestDto(model = "m", messages = messages, stream = true, tools = listOf(search)),
        errors = OwnKeyStatusInterpreter,
        headers = emptyMap(),
        metadata = AgentRequestMetadata(turnOrdinal = 1, messageCount = messages.size, toolCount = 1),
    )

    @Test
    fun `a streamed tool call is assembled with its decoded name and the tool result is quoted back`(): Unit = runBlocking {
        LlmStandIn(apiKey = "k").use { standIn ->
            val transport = OpenAiChatCompletionsTransport(HttpClient(Java), logger)
            val question = WireMessageDto("user", "When was the lease signed?")
            val first = transport.streamAgent(call(standIn, "k", listOf(question))).toList()
            // Only the last event is the Completed one carrying the fully assembled tool calls;
            // earlier events are partial.
            val calls = first.last() as AgentModelEvent.Completed
            assertEquals(FinishReason.TOOL_CALLS, calls.finishReason)
            assertEquals("knowledge.search", calls.toolCalls.single().name)
            assertTrue(calls.toolCalls.single().arguments.contains("lease"))

            val toolCall = calls.toolCalls.single()
            // The follow-up repeats the question, then the assistant turn with the tool call under
            // its wire name and the same id, then the tool result linked to that id by toolCallId.
            val followUp = listOf(
                question,
                WireMessageDto(role = "assistant", toolCalls = listOf(WireToolCallDto(toolCall.id, "function", WireFunctionCallDto("knowledge__search", toolCall.arguments)))),
                WireMessageDto(role = "tool", content = JsonPrimitive("[S1] The lease was signed on 3 May 2021."), toolCallId = toolCall.id),
            )
            val second = transport.streamAgent(call(standIn, "k", followUp)).toList()
            val answer = second.last() as AgentModelEvent.Completed
            assertEquals(FinishReason.STOP, answer.finishReason)
            assertTrue(answer.text.contains("signed on 3 May 2021"), answer.text)
            // The final text must equal the TextDelta events joined in order, so no delta is lost
            // or repeated during assembly.
            assertEquals(answer.text, second.filterIsInstance<AgentModelEvent.TextDelta>().joinToString("") { it.text })
        }
    }

    @Test
    fun `a refused key ends the stream as an authentication failure`(): Unit = runBlocking {
        LlmStandIn(apiKey = "right").use { standIn ->
            val transport = OpenAiChatCompletionsTransport(HttpClient(Java), logger)
            val events = transport.streamAgent(call(standIn, "wrong", listOf(WireMessageDto("user", "hi")))).toList()
            // The whole stream is exactly one Failed event; no delta or Completed event comes
            // before it.
            assertEquals(listOf<AgentModelEvent>(AgentModelEvent.Failed(AIError.AuthenticationFailed)), events)
        }
    }
}
