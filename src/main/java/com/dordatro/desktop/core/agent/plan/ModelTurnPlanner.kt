/*
 * Asks a model for a turn plan through one forced tool call and turns every result into a
 * PlanOutcome. plan builds the request, lets the optional egress replace it, and streams from the
 * provider under config.timeoutMs until a Completed or Failed event arrives. accept then gates the
 * reply in order: tool name and truncation, null stripping, schema version, argument bounds,
 * egress restore, and finally TurnPlanValidator. planMetrics reports latency from the mark taken
 * on entry, on both the planned and fallback paths. The companion maps provider errors to fallback
 * reasons and estimates how many input tokens remain for the digest.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.AgentEgressException
import com.dordatro.desktop.core.agent.EgressRejection
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.PromptSegment
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.settings.TurnPlannerConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import java.util.UUID
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * The model-backed [TurnPlanner]: one forced tool call bound to
 * [TurnPlanSchema], under a deadline.
 *
 * Every failure folds into a [PlanOutcome.Fallback]. The model's proposal is
 * never obeyed as output: it crosses [TurnPlanValidator] first.
 *
 * The egress binder may substitute the outbound request, and restores the
 * plan's text leaves; a refused or out-of-bounds restore discards the plan.
 */
internal class ModelTurnPlanner(
    private val config: TurnPlannerConfig,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : TurnPlanner {

    override suspend fun plan(request: PlannerRequest): PlanOutcome {
        // The mark is taken before the request is built, so the reported latency covers egress
        // substitution as well as the whole wait on the stream.
        val started = timeSource.markNow()

        val outbound = try {
            val built = modelRequest(request)
            // If there is no egress, or its outbound returns null, the built request is sent
            // unchanged.
            request.egress?.outbound(built) ?: built
        } catch (_: AgentEgressException) {
            // Egress refused the request; fall back without calling the model.
            return PlanOutcome.Fallback(FallbackReason.EGRESS_REFUSED)
        }

        // A null result means the deadline passed before any terminal event arrived; that case
        // becomes TIMEOUT below.
        val completed = withTimeoutOrNull(config.timeoutMs) {
            // Intermediate events are skipped, and collection stops at the first Completed or
            // Failed event.
            request.provider.stream(outbound)
                .first { it is AgentModelEvent.Completed || it is AgentModelEvent.Failed }
        }

        // Token usage is recorded only for a Completed event; timeout and provider failure report
        // latency and digest figures alone.
        return when (completed) {
            null -> PlanOutcome.Fallback(FallbackReason.TIMEOUT, metrics = planMetrics(started, request, null))
            is AgentModelEvent.Failed -> PlanOutcome.Fallback(
                reason = reasonFor(completed.error),
                metrics = planMetrics(started, request, null),
            )
            is AgentModelEvent.Completed -> when (val outcome = accept(completed, request)) {
                is PlanValidation.Valid -> PlanOutcome.Planned(
                    plan = outcome.plan,
                    metrics = planMetrics(started, request, completed),
                )
                is PlanValidation.Rejected -> PlanOutcome.Fallback(
                    reason = FallbackReason.INVALID_PLAN,
                    rejection = outcome.rejection,
                    metrics = planMetrics(started, request, completed),
                )
            }
            else -> error("unreachable: first() matched a terminal event")
        }
    }

    /**
     * The request has one system segment marked as a cache breakpoint, the digest as its only user
     * message, and the single plan tool forced by name. Output tokens take the smaller of the two
     * limits: config 2000 and binding 1024 gives 1024. Each call gets a fresh idempotency key, and
     * the metadata counts match the one message and one tool.
     */
    private fun modelRequest(request: PlannerRequest): AgentModelRequest = AgentModelRequest(
        system = listOf(
            PromptSegment(TurnPlannerInstruction.TEXT, cacheBreakpoint = true),
        ),
        messages = listOf(AgentMessage.User(request.digest.text)),
        tools = listOf(TurnPlanSchema.definition(request.binding.capabilities.strictFinishSchema)),
        toolChoice = ToolChoice.Function("planner.submit_plan"),
        maxOutputTokens = config.maxOutputTokens.coerceAtMost(request.binding.maxOutputTokens),
        binding = request.binding,
        idempotencyKey = UUID.randomUUID().toString(),
        metadata = AgentRequestMetadata(turnOrdinal = 0, messageCount = 1, toolCount = 1),
        egress = request.egress?.session,
    )

    /** Gates a completed call: forced name, untruncated reply, then schema+policy. */
    private fun accept(event: AgentModelEvent.Completed, request: PlannerRequest): PlanValidation {
        // singleOrNull yields null for zero calls and for several calls, so both cases are
        // rejected.
        val call = event.toolCalls.singleOrNull()
        // A LENGTH finish means the reply was cut off, so the plan is refused even when a call
        // parsed.
        if (event.finishReason == FinishReason.LENGTH || call == null || call.name != "planner.submit_plan") {
            return PlanValidation.Rejected(PlanRejection.SCHEMA)
        }
        // Strip explicit null fields before the schema check, so presence
        // means "provided".
        val node = runCatching { Json.parseToJsonElement(call.arguments) }
            .getOrNull()?.withoutNulls()
        // Unparseable JSON and a non-object top level both end here as SCHEMA.
        val obj = node as? JsonObject ?: return PlanValidation.Rejected(PlanRejection.SCHEMA)
        // Refuse schema versions this build cannot read before checking bounds.
        val version = (obj["schemaVersion"] as? JsonPrimitive)?.intOrNull
        // Only an explicit integer other than 1 is refused here; an absent or non-integer
        // schemaVersion goes on to the schema check.
        if (version != null && version != 1) {
            return PlanValidation.Rejected(PlanRejection.UNKNOWN_SCHEMA_VERSION)
        }
        // Schema bounds first, against the *aliased* text; then restore.
        val parsed = try {
            // The null-stripped object is serialized again and parsed under the 8192-byte cap, so
            // bounds are checked on the aliased text before any restore.
            val args = ToolArguments.parse(TurnPlanSchema.SCHEMA, obj.toString(), MAX_PLAN_ARGUMENT_BYTES)
            // Restore puts the original values back only in TEXT_LEAVES and checks them against
            // the same byte cap; without egress the parsed arguments pass through.
            request.egress?.restoreArguments(
                TurnPlanSchema.SCHEMA, args, MAX_PLAN_ARGUMENT_BYTES, TurnPlanSchema.TEXT_LEAVES,
            ) ?: args
        } catch (_: ToolArgumentException) {
            return PlanValidation.Rejected(PlanRejection.SCHEMA)
        } catch (e: AgentEgressException) {
            // Any egress rejection other than RESTORED_OUT_OF_BOUNDS is reported as UNKNOWN_ALIAS.
            return PlanValidation.Rejected(
                if (e.rejection == EgressRejection.RESTORED_OUT_OF_BOUNDS) {
                    PlanRejection.RESTORED_OUT_OF_BOUNDS
                } else {
                    PlanRejection.UNKNOWN_ALIAS
                },
            )
        }
        // The validator receives the restored arguments as text together with the digest,
        // literals, prompt version and current state, and its verdict is returned unchanged.
        return TurnPlanValidator.validate(
            PlanValidationInput(
                arguments = parsed.raw.toString(),
                digest = request.digest,
                literals = request.literals,
                promptVersion = config.promptVersion,
                current = request.current,
            ),
        )
    }

    /**
     * Recursively drops explicit nulls from a payload.
     */
    private fun JsonElement.withoutNulls(): JsonElement = when (this) {
        is JsonObject -> JsonObject(
            filterValues { value -> value !is JsonNull }.mapValues { (_, child) -> child.withoutNulls() },
        )
        is JsonArray -> JsonArray(map { it.withoutNulls() })
        else -> this
    }

    /**
     * When event is null, all three token fields stay null; digest size and omissions always come
     * from the request.
     */
    private fun planMetrics(
        started: TimeMark,
        request: PlannerRequest,
        event: AgentModelEvent.Completed?,
    ): PlannerMetrics = PlannerMetrics(
        latencyMs = started.elapsedNow().inWholeMilliseconds,
        promptTokens = event?.usage?.promptTokens,
        cachedPromptTokens = event?.usage?.cachedPromptTokens,
        completionTokens = event?.usage?.completionTokens,
        digestChars = request.digest.chars,
        omissions = request.digest.omissions,
    )

    companion object {
        // The byte cap applies both to the initial parse and to the restored arguments.
        private const val MAX_PLAN_ARGUMENT_BYTES = 8_192

        /**
         * Maps typed provider errors onto fallback reasons; anything not
         * listed is [FallbackReason.UNAVAILABLE].
         */
        fun reasonFor(error: AIError): FallbackReason = when (error) {
            is AIError.QuotaExhausted,
            is AIError.RunLimitReached,
            is AIError.TrialDayLimit,
            is AIError.MemberCapExhausted,
            AIError.RunConcurrent,
            -> FallbackReason.QUOTA
            // Entitlement, device and authentication errors all fall back as ENTITLEMENT.
            AIError.NotEntitled,
            AIError.TrialUnavailable,
            is AIError.PersonalRouteNotEligible,
            AIError.DeviceNotAllowed,
            AIError.AuthenticationFailed,
            -> FallbackReason.ENTITLEMENT
            // Team policy and redaction availability errors fall back as POLICY.
            AIError.TeamPolicyDisabled,
            AIError.TeamPolicyStale,
            AIError.TeamRedactionUnavailable,
            AIError.TeamResidualCheckFailed,
            AIError.RedactionUnsupportedLanguage,
            AIError.RedactionModelUnavailable,
            -> FallbackReason.POLICY
            // Any of the three size errors is reported as DIGEST_TOO_LARGE.
            AIError.RequestTooLarge,
            AIError.PromptTooLarge,
            AIError.ToolPayloadTooLarge,
            -> FallbackReason.DIGEST_TOO_LARGE
            else -> FallbackReason.UNAVAILABLE
        }

        /**
         * The token room left for the digest: the binding's input window
         * minus a conservative estimate of the fixed instruction, the schema,
         * the tool description and a small fixed overhead.
         */
        fun digestTokenRoom(binding: ModelBinding): Long {
            // The fixed text joins the instruction, the schema JSON and the sentence counted as
            // the tool description, so all three are estimated together.
            val fixedText = "${TurnPlannerInstruction.TEXT}${TurnPlanSchema.SCHEMA.toJson()}" +
                "Submit the plan for the user's next turn. Call exactly once with the plan fields."
            val fixedTokens = ConservativeTokenEstimator.tokensForBytes(
                ConservativeTokenEstimator.classify(fixedText),
                binding.tokenizer,
            )
            // Adds 19 fixed tokens to the estimate. For example, an estimate of 1200 gives an
            // overhead of 1219, and a 128000-token window leaves 126781.
            val overhead = fixedTokens + 8L + 8L + 3L
            // The result is not clamped, so a window smaller than the overhead yields a negative
            // room.
            return binding.maxInputTokens - overhead
        }
    }
}
