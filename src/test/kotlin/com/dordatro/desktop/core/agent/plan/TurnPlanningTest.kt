/*
 * Drives TurnPlanning.plan with built PlannerTurn inputs whose provider answers every request with
 * one canned event and counts each stream call. The TurnPlanning instance, with its
 * PlannerCircuitBreaker, and the calls counter are shared across a test's steps, so the order of
 * plan calls matters: an earlier failure or refusal changes what later calls return. The first
 * test goes from a planned follow-up, through two failures, to an open breaker. The second checks
 * that a first turn skips the model and that an entitlement refusal is remembered.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ModelCapabilities
import com.dordatro.desktop.core.ai.agent.TokenizerBound
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.settings.PlannerBreakerConfig
import com.dordatro.desktop.core.settings.TurnPlannerConfig
import java.time.Clock
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/** The turn planner as the engine runs it: admission, the planner model call and the breaker. */
class TurnPlanningTest {
    private val binding = ModelBinding(
        route = AiRoute.DORDATRO_AI, endpointIdentity = "https://relay.example", modelId = "dordatro-planner",
        catalogRevision = 3L, adapterVersion = 1, protocolVersion = 1,
        capabilities = ModelCapabilities(nativeToolUse = true, parallelToolCalls = false, strictFinishSchema = false),
        maxInputTokens = 64_000, maxOutputTokens = 1_024, tokenizer = TokenizerBound.CONSERVATIVE_DEFAULT,
        pricing = null, policyHash = "p1", upstreamLabel = null,
    )
    /**
     * With failures = 2, the breaker is expected to open on the second failed planner call.
     * openSeconds = 60 keeps it open far longer than the test runs, so the later call still sees
     * BREAKER_OPEN.
     */
    private val config = TurnPlannerConfig(breaker = PlannerBreakerConfig(failures = 2, openSeconds = 60))
    /**
     * A single instance serves every plan call in a test, so breaker state carries from one call
     * to the next, which is exactly what the assertions depend on.
     */
    private val planning = TurnPlanning(config, ModelTurnPlanner(config), PlannerCircuitBreaker(config.breaker, Clock.systemUTC()))

    /**
     * Counts stream invocations, so a test can show whether a plan call reached the model at all;
     * it is reset or read between steps.
     */
    private var calls = 0

    /**
     * Every request gets the event from reply. With inThread false, the prior turns list is
     * emptied, so the turn looks like the first one in its thread.
     */
    private fun turn(inThread: Boolean = true, reply: (AgentModelRequest) -> AgentModelEvent): PlannerTurn {
        val thread = ChatThreadId("th1")
        val prior = ChatTurnId("t0")
        val at = Instant.parse("2026-01-01T00:00:00Z")
        return PlannerTurn(
            message = "and when is the other one due?",
            priorTurns = listOf(
                PriorTurn(
                    prior, ChatTurnStatus.COMPLETED, AnswerCategory.ANSWERED,
                    ChatMessage(ChatMessageId("m1"), thread, prior, ChatRole.USER, "When is invoice 42 due?", at),
                    ChatMessage(ChatMessageId("m2"), thread, prior, ChatRole.ASSISTANT, "Invoice 42 is due in May.", at),
                    emptyList(),
                ),
            ).takeIf { inThread }.orEmpty(),
            inThread = inThread,
            choiceClick = false,
            handles = RunHandles(SourceManifest.EMPTY),
            model = PlannerModel.Selected(binding),
            provider = object : AgentModelProvider {
                // reply runs and calls is incremented as soon as stream is invoked, before the
                // flow is collected, so the counter tracks invocations rather than collections.
                override fun stream(request: AgentModelRequest) = flowOf(reply(request).also { calls++ })
            },
            egress = null,
            choices = emptyList(),
            scope = PlannerScopeFacts.EMPTY,
            literals = emptyList(),
        )
    }

    /**
     * A completed tool-calls event with one TurnPlanSchema.TOOL call whose JSON argument is a
     * FOLLOW_UP_NEW_FACTS plan. The first test expects that kind and the standaloneQuestion back
     * in the Planned outcome.
     */
    private val plan = AgentModelEvent.Completed(
        FinishReason.TOOL_CALLS, "",
        listOf(
            ToolCall(
                "p1", TurnPlanSchema.TOOL,
                """{"schemaVersion":1,"kind":"FOLLOW_UP_NEW_FACTS","retrieval":"FULL","retrievalIntent":"BRAIN_SEMANTIC_QUERY","coverage":"FOCUSED",""" +
                    """"standaloneQuestion":"When is the other invoice due?","answerLanguage":"en"}""",
            ),
        ),
        null,
    )

    @Test
    fun `a thread turn is planned, and failing planner calls open the breaker until the model is left alone`() = runBlocking {
        val planned = planning.plan(turn { plan })
        val outcome = assertIs<PlanOutcome.Planned>(planned.outcome, planned.outcome.toString())
        assertEquals(PlannedTurnKind.FOLLOW_UP_NEW_FACTS, outcome.plan.kind)
        assertEquals("When is the other invoice due?", outcome.plan.standaloneQuestion)
        assertEquals(CircuitState.CLOSED, planned.circuit)

        val failing = turn { AgentModelEvent.Failed(AIError.NetworkUnavailable) }
        // copy(metrics = null) drops the metrics, so only the reason is compared: UNAVAILABLE for
        // a network failure. This is the first of the two failures the breaker counts.
        assertEquals(PlanOutcome.Fallback(FallbackReason.UNAVAILABLE), planning.plan(failing).outcome.let { it as PlanOutcome.Fallback }.copy(metrics = null))
        val second = planning.plan(failing)
        // The second failure reaches the threshold of 2, so the circuit now reports OPEN.
        assertEquals(CircuitState.OPEN, second.circuit)
        calls = 0
        // calls was reset just before this, so the zero asserted below shows that the open breaker
        // answers BREAKER_OPEN without invoking the provider, even though this provider would
        // return a valid plan.
        val open = planning.plan(turn { plan })
        assertEquals(PlanOutcome.Fallback(FallbackReason.BREAKER_OPEN), open.outcome)
        assertEquals(0, calls)
    }

    @Test
    fun `a first turn and a refused route never reach the planner model twice`() = runBlocking {
        // A turn outside a thread is bypassed as FIRST_TURN, and calls stays 0.
        assertEquals(PlanOutcome.Bypassed(BypassReason.FIRST_TURN), planning.plan(turn(inThread = false) { plan }).outcome)
        assertEquals(0, calls)
        // A NotEntitled failure maps to the ENTITLEMENT reason and puts the circuit in BYPASS
        // instead of counting toward OPEN.
        val refused = planning.plan(turn { AgentModelEvent.Failed(AIError.NotEntitled) })
        assertEquals(FallbackReason.ENTITLEMENT, (refused.outcome as PlanOutcome.Fallback).reason)
        assertEquals(CircuitState.BYPASS, refused.circuit)
        // After the refusal, the next turn gets BYPASS_CACHED even though its provider would plan.
        // calls stays at 1, which is only the refused call.
        assertEquals(PlanOutcome.Fallback(FallbackReason.BYPASS_CACHED), planning.plan(turn { plan }).outcome)
        assertEquals(1, calls)
    }
}
