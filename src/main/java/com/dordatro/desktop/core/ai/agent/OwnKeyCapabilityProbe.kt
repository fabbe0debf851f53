package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIProviderConfig
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.UUID

/**
 * The two-turn capability probe for a personal-provider-key (BYOK) model. It drives provider
 * I/O through [AgentModelProvider] directly, asserts a model-emitted call to [PROBE_TOOL],
 * then feeds the opaque result back and expects a non-tool-call completion.
 *
 * **Tri-state outcome.** [probe] returns a [ProbeOutcome] that distinguishes a definitive
 * model-caused rejection ([ProbeOutcome.Ineligible]) from a verdict the probe could not obtain
 * ([ProbeOutcome.Inconclusive]). Only a definitive rejection CLEARS any prior attestation, via
 * [EligibilityAttestationStore.clear]. An inconclusive result leaves a prior verdict untouched.
 *
 * A probe turn that FAILS is classified rather than assumed-negative:
 *  - a definitive tool-rejection (the model/provider tool round-trip failed) -> [ProbeOutcome.Ineligible];
 *  - a connect/transport/auth/rate/unknown failure that says nothing about tools -> [ProbeOutcome.Inconclusive].
 */
class OwnKeyCapabilityProbe(
    private val provider: AgentModelProvider,
    private val providerSettings: AIProviderSettings,
    private val store: EligibilityAttestationStore,
    private val logger: Logger,
    private val maxOutputTokens: Int = DEFAULT_MAX_OUTPUT_TOKENS,
) {
    /**
     * No resolvable provider config returns NotConfigured before any request is made, and the
     * store is left untouched.
     */
    suspend fun probe(): ProbeOutcome {
        val config = providerSettings.resolveConfig()
            ?: return ProbeOutcome.NotConfigured
        val binding = ModelEligibility.ownKeyBinding(config.baseUrl, config.modelId, false)
        logger.info("agent_probe_started", "route" to binding.route.name)

        // Turn 1: offer only the probe tool; the model must emit its call.
        val first = complete(firstRequest(binding))
        if (first is Step.Failed) return failed(first.error, config)
        first as Step.Done
        // Zero calls, more than one call, or a single call that does not echo the value all count
        // as a definitive rejection and clear any prior verdict.
        val call = first.completed.toolCalls.singleOrNull()?.takeIf { isProbeEcho(it) }
            ?: return unsupported(config, "first_turn")

        // Turn 2: feed the opaque result back with the tool still offered; expect a normal completion.
        val second = complete(secondRequest(binding, call))
        if (second is Step.Failed) return failed(second.error, config)
        second as Step.Done

        // A turn cut off at the output-token limit is not a clean completion, so a LENGTH finish
        // fails the probe even when it carries no tool calls.
        val ok = second.completed.toolCalls.isEmpty() &&
            second.completed.finishReason != FinishReason.LENGTH
        if (!ok) return unsupported(config, "second_turn")

        // This is reached only after both turns pass, so it is the only place a verdict is
        // recorded.
        val verdict = store.record(config.baseUrl, config.modelId, false, null)
        logger.info("agent_probe_passed")
        return ProbeOutcome.Eligible(verdict)
    }

    /** Drain one turn, returning its terminal event (or a failure if the stream got none). */
    private suspend fun complete(request: AgentModelRequest): Step =
        when (val terminal = provider.stream(request).toList().lastOrNull()) {
            is AgentModelEvent.Completed -> Step.Done(terminal)
            is AgentModelEvent.Failed -> Step.Failed(terminal.error)
            else -> Step.Failed(AIError.StreamInterrupted)
        }

    /**
     * Classifies a probe-turn failure. A definitive tool-rejection means the model/provider tool
     * round-trip does not work, so any prior verdict is CLEARED ([EligibilityAttestationStore.clear])
     * and [ProbeOutcome.Ineligible] is returned. Anything that says NOTHING about tool capability
     * (connectivity, auth, rate-limit, or an unclassified failure) returns [ProbeOutcome.Inconclusive]
     * WITHOUT clearing a prior verdict.
     */
    private suspend fun failed(error: AIError, config: AIProviderConfig): ProbeOutcome =
        if (saysNothingAboutTools(error)) {
            // Nothing is written to the store on this path.
            logger.warn("agent_probe_inconclusive", "errorCode" to error.code)
            ProbeOutcome.Inconclusive(error)
        } else {
            unsupported(config, "rejected:${error.code}")
        }

    /** Clear any prior verdict and return the definitive-negative outcome. */
    private suspend fun unsupported(config: AIProviderConfig, stage: String): ProbeOutcome {
        // The prior verdict is cleared before logging, so a negative outcome never leaves a stale
        // attestation behind.
        store.clear(config.baseUrl, config.modelId)
        logger.warn("agent_probe_failed", "stage" to stage)
        return ProbeOutcome.Ineligible(AIError.ModelToolUseUnsupported)
    }

    /** True when the failure lacks any relation to tool capability, so the verdict stays unknown. */
    private fun saysNothingAboutTools(e: AIError): Boolean = when (e) {
        // Only the errors listed here leave a prior verdict in place. Every other error clears it,
        // including the StreamInterrupted that complete() returns when a stream ends without a
        // terminal event.
        AIError.NetworkUnavailable, AIError.Timeout, AIError.AuthenticationFailed,
        AIError.ModelUnavailable, AIError.ProviderNotConfigured,
        is AIError.RateLimited, is AIError.UnknownProviderFailure,
        is AIError.PersonalRouteNotEligible, is AIError.ProviderRejectedRequest -> true
        else -> false
    }

    private fun isProbeEcho(call: ToolCall): Boolean {
        // Malformed JSON, a non-object payload or a non-primitive value makes jsonPrimitive throw.
        // That is caught here and yields null, which is treated as a failed echo rather than a
        // crash.
        val value = runCatching {
            (Json.parseToJsonElement(call.arguments) as? JsonObject)
                ?.get(PROBE_ARGUMENT)?.jsonPrimitive?.content
        }.getOrNull()
        // The tool name must match exactly, but the value is trimmed and compared ignoring case,
        // so " OK " passes.
        return call.name == PROBE_TOOL && value?.trim().equals(PROBE_VALUE, ignoreCase = true)
    }

    private fun firstRequest(binding: ModelBinding) = AgentModelRequest(
        system = listOf(PromptSegment(PROBE_SYSTEM)),
        messages = listOf(AgentMessage.User(PROBE_INSTRUCTION)),
        tools = listOf(PROBE_TOOL_DEFINITION),
        toolChoice = ToolChoice.Required,
        maxOutputTokens = maxOutputTokens,
        binding = binding,
        idempotencyKey = UUID.randomUUID().toString(),
        metadata = AgentRequestMetadata(turnOrdinal = 1, messageCount = 1, toolCount = 1),
    )

    /**
     * This replays the first turn's user message, then the model's own call, then a result keyed
     * to that call's id. With the tool still offered and choice set to Auto, calling it again is
     * possible and fails the probe.
     */
    private fun secondRequest(binding: ModelBinding, call: ToolCall) = AgentModelRequest(
        system = listOf(PromptSegment(PROBE_SYSTEM)),
        messages = listOf(
            AgentMessage.User(PROBE_INSTRUCTION),
            AgentMessage.Assistant(content = null, toolCalls = listOf(call)),
            AgentMessage.ToolResult(callId = call.id, content = PROBE_RESULT),
        ),
        tools = listOf(PROBE_TOOL_DEFINITION),
        toolChoice = ToolChoice.Auto,
        maxOutputTokens = maxOutputTokens,
        binding = binding,
        idempotencyKey = UUID.randomUUID().toString(),
        metadata = AgentRequestMetadata(turnOrdinal = 2, messageCount = 3, toolCount = 1),
    )

    /** Internal per-turn result: a turn either completed with a terminal event, or failed. */
    private sealed interface Step {
        data class Done(val completed: AgentModelEvent.Completed) : Step
        data class Failed(val error: AIError) : Step
    }

    companion object {
        const val PROBE_TOOL = "dordatro.probe_echo"
        const val PROBE_ARGUMENT = "value"
        const val PROBE_VALUE = "ok"
        const val PROBE_SYSTEM = "You are a connection test. Follow the instruction exactly."
        const val PROBE_INSTRUCTION = "Call the tool with the value \"ok\"."
        /**
         * This renders as {"echo":"ok"} and is sent back verbatim as the tool output in turn two.
         */
        const val PROBE_RESULT = "{\"echo\":\"$PROBE_VALUE\"}"
        const val DEFAULT_MAX_OUTPUT_TOKENS = 1024

        /** The tool offered to the model in both probe turns. */
        val PROBE_TOOL_DEFINITION = ToolDefinition(
            name = PROBE_TOOL,
            description = "Echoes the given value. Used only to verify tool calling.",
            parameters = buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject(PROBE_ARGUMENT) { put("type", "string") }
                }
                putJsonArray("required") { add(JsonPrimitive(PROBE_ARGUMENT)) }
                // Together with the required list, this limits the schema to a single string
                // property named by PROBE_ARGUMENT.
                put("additionalProperties", false)
            },
        )
    }
}
