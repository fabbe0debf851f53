/*
 * Tests ReActLoop directly, with a small notes.lookup tool next to the control tools and a model
 * scripted as one function of each request. Every request is recorded in sent before the model
 * sees it, and every term the notes tool runs is recorded in lookedUp, so tests check both what
 * the loop offered and what it actually executed. loop builds the tool snapshot, provider, request
 * factory, run context and budget for each test. The tests cover one normal read-then-finish run,
 * refusal of rule-breaking calls, the step limit's forced finish, and the prose nudge and provider
 * failures.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.SnapshotEntry
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolExposure
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ModelCapabilities
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.ai.agent.ToolDefinition
import com.dordatro.desktop.core.ai.agent.TokenizerBound
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.settings.RunProfileConfig
import java.time.Clock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The loop's rules, with the model given as one lambda over the request behind the project's
 * [AgentModelProvider] and a small notes tool standing in for the knowledge tools.
 */
class ReActLoopTest {
    /**
     * A binding with native and parallel tool use, from which the budget is derived.
     */
    private val binding = ModelBinding(
        route = AiRoute.OWN_KEY, endpointIdentity = "https://models.example", modelId = "m1",
        catalogRevision = null, adapterVersion = 1, protocolVersion = 1,
        capabilities = ModelCapabilities(nativeToolUse = true, parallelToolCalls = true, strictFinishSchema = false),
        maxInputTokens = 200_000, maxOutputTokens = 16_384, tokenizer = TokenizerBound.CONSERVATIVE_DEFAULT,
        pricing = null, policyHash = null, upstreamLabel = null,
    )

    /** Queries the notes tool answered, in order. */
    private val lookedUp = mutableListOf<String>()

    /**
     * The term must be a string; an empty term is refused as TOO_SHORT and an unknown field name
     * as UNKNOWN_FIELD, as the refusal test checks.
     */
    private val notes = ToolDescriptor(
        id = ToolId("notes.lookup"), version = 1, userFacingName = "Look up notes",
        description = "Looks a term up in the notes.",
        inputSchema = ToolSchema.obj { string("term", "The term", 40, 1); required("term") },
        tags = setOf("notes"), policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        availability = { ToolAvailability.Available },
        executor = ToolExecutor { call, _ ->
            val term = call.arguments.requireString("term")
            // The label admitted for each result is numbered by how many lookups have run, so the
            // first result admits S1 and the second S2.
            lookedUp += term
            ObservationEnvelope(
                call.callId, call.tool, call.version, ObservationStatus.OK,
                buildJsonObject { put("entry", "$term is due in May") },
                admittedLabels = listOf("S${lookedUp.size}"),
            )
        },
    )

    /** Every request the model was sent, so a test can read what the loop put in front of it. */
    private val sent = mutableListOf<AgentModelRequest>()

    /**
     * snapshot starts empty because ControlTools needs a lambda that reads it before the
     * descriptors exist; reassigning it afterwards means the control tools see the full set,
     * themselves included.
     */
    private fun loop(limits: RunProfileConfig = RunProfileConfig.STANDARD, model: (AgentModelRequest) -> AgentModelEvent): ReActLoop {
        var snapshot = ToolSnapshot(emptyList())
        val descriptors = listOf(notes) + ControlTools({ snapshot }).descriptors()
        snapshot = ToolSnapshot(descriptors.map { SnapshotEntry(it, ToolAvailability.Available) })
        val provider = object : AgentModelProvider {
            // Each stream emits Started and then the scripted event; the request is recorded
            // before model runs, so sent.size already counts the current request.
            override fun stream(request: AgentModelRequest) = flowOf(AgentModelEvent.Started, model(request.also { sent += it }))
        }
        val requests = object : TurnRequestFactory {
            // Every request starts with the same user question and then the loop's transcript; the
            // metadata records the ordinal, transcript length and tool count.
            override fun build(spec: TurnSpec) = AgentModelRequest(
                system = emptyList(), messages = listOf(AgentMessage.User("When is invoice 42 due?")) + spec.transcript,
                tools = spec.tools.map { ToolDefinition(it.id.value, it.description, it.wireParameters()) },
                toolChoice = spec.toolChoice, maxOutputTokens = spec.maxOutputTokens, binding = binding,
                idempotencyKey = spec.idempotencyKey, metadata = AgentRequestMetadata(spec.ordinal, spec.transcript.size, spec.tools.size),
            )
        }
        // The run has no knowledge scope and an empty manifest, under the STANDARD profile.
        val context = RunToolContext(
            "run1", WorkspaceId("w1"), AgentKnowledgeScope.NoKnowledgeScope, SourceManifest.EMPTY,
            "STANDARD", binding, ByteArray(32),
        )
        // The budget comes from the given limits and the binding; the step-limit test relies on
        // its model turn limit.
        val budget = RunBudget.forBinding(RunProfile(RunProfileKind.STANDARD, limits), binding, Clock.systemUTC())
        return ReActLoop(LoopDependencies(provider, snapshot, ToolExposure(32_768), context, budget, requests, "When is invoice 42 due?"))
    }

    /**
     * Call ids are "c<requests sent>_<index>", so they differ between turns; for example the first
     * request's calls are c1_0, c1_1, and the second's start at c2_0.
     */
    private fun calls(vararg calls: Pair<String, String>) = AgentModelEvent.Completed(
        FinishReason.TOOL_CALLS, "",
        calls.mapIndexed { i, (name, args) -> ToolCall("c${sent.size}_$i", name, args) }, null,
    )

    /**
     * A finish tool call with status ANSWERED and a short answer; a finish must be the only call
     * in its batch.
     */
    private val finish = "agent.finish_answer" to """{"status":"ANSWERED","answerMarkdown":"May."}"""

    /** The tool results the last request carried, by call id. */
    private fun results(): List<AgentMessage.ToolResult> = sent.last().messages.filterIsInstance<AgentMessage.ToolResult>()

    @Test
    fun `a tool call is parsed, run and observed, and a lone finish ends the loop`() = runBlocking {
        // The first turn looks up "invoice 42"; once a tool result is in the messages, the model
        // finishes.
        val loop = loop { request ->
            if (request.messages.none { it is AgentMessage.ToolResult }) calls("notes.lookup" to """{"term":"invoice 42"}""")
            else calls(finish)
        }
        val submitted = loop.run()
        assertEquals(listOf("invoice 42"), lookedUp)
        assertEquals("agent.finish_answer", submitted.call.name)
        // The finish came on the second request, so its turn ordinal is 2.
        assertEquals(2, submitted.turnOrdinal)
        // The finish request carries exactly one tool result, the lookup's observation.
        val observed = results().single()
        assertTrue("invoice 42 is due in May" in observed.content, observed.content)
        assertTrue(!observed.isError)
        // Decision turns must call a tool; the finish tool is offered with the notes tool.
        assertEquals(ToolChoice.Required, sent.first().toolChoice)
        assertTrue(sent.first().tools.map { it.name }.containsAll(listOf("notes.lookup", "agent.finish_answer")))
    }

    @Test
    fun `calls that break the rules are refused in the transcript and never run`() = runBlocking {
        // turn counts the model's calls, so each branch below scripts one request of the run.
        var turn = 0
        val loop = loop {
            turn++
            when (turn) {
                // Three refused calls in one batch: an unknown tool, an empty term, and a wrong
                // field name with the required one missing.
                1 -> calls("notes.delete" to "{}", "notes.lookup" to """{"term":""}""", "notes.lookup" to """{"word":"x"}""")
                // A finish sent together with another call, so the whole batch is refused.
                2 -> calls(finish, "notes.lookup" to """{"term":"invoice"}""")
                // The same lookup is sent twice in a row: turn 3 runs it and turn 4 is refused.
                3 -> calls("notes.lookup" to """{"term":"invoice"}""")
                4 -> calls("notes.lookup" to """{"term":"invoice"}""")
                else -> calls(finish)
            }
        }
        loop.run()
        // byTurn[i] lists the tool results carried by request i, so the results of turn n appear
        // first at index n; the transcript keeps growing, so earlier results stay at the front.
        val byTurn = sent.map { request -> request.messages.filterIsInstance<AgentMessage.ToolResult>().map { it.content } }
        // The results of turn 1 arrive with the second request.
        val first = byTurn[1]
        assertTrue("AGENT_UNKNOWN_TOOL" in first[0], first[0])
        assertTrue("AGENT_TOOL_ARGUMENT_INVALID" in first[1] && "TOO_SHORT" in first[1], first[1])
        assertTrue("UNKNOWN_FIELD" in first[2] && "MISSING_FIELD" in first[2], first[2])
        // A finish must stand alone, so the whole batch is refused and nothing runs.
        assertTrue(byTurn[2].drop(3).all { "FINISH_MUST_BE_ONLY_CALL" in it }, byTurn[2].toString())
        // The same call again is answered from its first result, not run twice.
        assertEquals(listOf("invoice"), lookedUp)
        // The last result in request 4 belongs to turn 4's repeated lookup.
        assertTrue("ALREADY_ATTEMPTED" in byTurn[4].last(), byTurn[4].last())
    }

    @Test
    fun `the step limit forces the finish and a run that will not finish stops at the limit`() = runBlocking {
        // The test reads the STANDARD limits, so the request count is compared with the configured
        // maximum instead of a literal number.
        val limits = RunProfileConfig.STANDARD
        // Each decision turn looks up a fresh term t0, t1 and so on, so no call repeats and the
        // loop only stops at the limit.
        var term = 0
        // Forced turns ask for "again" instead of finishing; "again" must never appear in
        // lookedUp.
        val loop = loop(limits) { request ->
            if (request.toolChoice == ToolChoice.Required) calls("notes.lookup" to """{"term":"t${term++}"}""")
            else calls("notes.lookup" to """{"term":"again"}""")
        }
        // The run never finishes, so the loop throws once the model turn bound is reached.
        val stopped = assertFailsWith<AgentLimitException> { loop.run() }
        assertEquals(AgentErrorCode.AGENT_STEP_LIMIT, stopped.code)
        assertEquals(RunBound.MODEL_TURNS, stopped.bound)
        // Once the reserve is reached every turn is a finish turn that offers only the finish tool.
        val forced = sent.dropWhile { it.toolChoice == ToolChoice.Required }
        // Exactly maxModelTurns requests are sent before the run stops.
        assertEquals(limits.maxModelTurns, sent.size)
        // At least one forced turn happened, and not every turn was forced.
        assertTrue(forced.size in 1 until sent.size)
        assertTrue(forced.all { it.toolChoice == ToolChoice.Function("agent.finish_answer") && it.tools.map { t -> t.name } == listOf("agent.finish_answer") })
        assertTrue("again" !in lookedUp)
    }

    @Test
    fun `prose gets one nudge, a second one and provider failures end the run with their codes`() = runBlocking {
        // Prose is a STOP completion with text and no tool calls.
        val prose = AgentModelEvent.Completed(FinishReason.STOP, "It is due in May.", emptyList(), null)
        val silent = loop { prose }
        // The first prose reply gets a nudge; the second ends the run as a malformed response, so
        // two requests were sent.
        assertEquals(AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE, assertFailsWith<AgentRunException> { silent.run() }.code)
        assertEquals(2, sent.size)
        val nudge = sent.last().messages.last() as AgentMessage.User
        assertTrue(nudge.content.startsWith("Protocol: call one or more tools"), nudge.content)

        // sent is not cleared here, so only the error code and provider error are checked for this
        // loop.
        val unsupported = loop { AgentModelEvent.Failed(AIError.ModelToolUseUnsupported) }
        val failure = assertFailsWith<AgentRunException> { unsupported.run() }
        assertEquals(AgentErrorCode.AGENT_MODEL_TOOL_USE_UNSUPPORTED, failure.code)
        assertEquals(AIError.ModelToolUseUnsupported, failure.providerError)
        // An own-key timeout is not replayed: the first attempt's failure ends the run.
        sent.clear()
        // Counted from the cleared list, so the single request shows that the timeout was not
        // retried.
        val timedOut = loop { AgentModelEvent.Failed(AIError.Timeout) }
        assertEquals(AgentErrorCode.AGENT_PROVIDER_FAILED, assertFailsWith<AgentRunException> { timedOut.run() }.code)
        assertEquals(1, sent.size)
    }
}
