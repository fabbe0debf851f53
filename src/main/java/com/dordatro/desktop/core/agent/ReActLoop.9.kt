package com.dordatro.desktop.core.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.product.ProductAuthorityFullException
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@StabilityInferred(parameters = 0)
class ReActLoop(val deps: LoopDependencies, private val records: LinkedHashMap<String, ObservationRecord>) {

    companion object {
        /**
         * The pattern is anchored, so the whole value must match one minted form.
         */
        private val MINTED_HANDLE = Regex(
            "^(b-[0-9a-f]{24}|e-[0-9a-f]{24}|img-[0-9a-f]{32}-[0-9]+|u-[0-9a-f]{24}-c[0-9]{1,5})$"
        )
    }

    private fun liveLabels(): Set<String> {
        // Seed labels the notes mark light are dropped. With no notes, every seed label is kept.
        val seed = deps.seedLabels.filterNot { deps.notes?.isLight(it) == true }
        val fromObservations = records.values
            .filter { it.level.rank < CompactionLevel.METADATA_ONLY.rank }
            .flatMap { record ->
                record.envelope.content
                    .filter { !it.seen && !it.light }
                    .mapNotNull { it.label }
            }
        // Duplicates between the seed and the observations collapse here.
        return (seed + fromObservations).toSet()
    }

    /** Run one planned call under its leaf permit and timeout. */
    private suspend fun runOne(plan: CallPlan.Run): ObservationEnvelope {
        val request = ToolCallRequest(
            id = plan.call.id,
            toolId = plan.descriptor.id,
            version = plan.descriptor.version,
            arguments = plan.arguments,
            snapshotReference = null,
        )
        // The tighter of the tool's own timeout and the run budget applies. For example, 30000 ms
        // against 10000 ms gives 10000 ms.
        val binding = minOf(plan.descriptor.timeout.inWholeMilliseconds, deps.budget.toolTimeoutMillis())
        val started = deps.nanoTime()
        val envelope = try {
            deps.permits.withPermit(
                kind = deps.leafKindOf(plan.descriptor.id),
                requestedMillis = binding,
                io = {
                    withTimeoutOrNull(binding.milliseconds) {
                        deps.tools.observe(request)
                    }
                        ?: throw ToolTimeoutException(plan.descriptor.id)
                },
            )
        } catch (timeout: ToolTimeoutException) {
            ObservationEnvelope.error(request, "AGENT_TOOL_TIMEOUT")
        } catch (cancellation: TimeoutCancellationException) {
            ObservationEnvelope.error(request, "AGENT_TOOL_TIMEOUT")
        } catch (cancellation: CancellationException) {
            // This sits before the RuntimeException catch-all so that coroutine cancellation
            // propagates instead of turning into a tool error.
            throw cancellation
        } catch (limit: AgentRunException) {
            // Run-level limits end the run rather than becoming this one call's error.
            throw limit
        } catch (fullness: ProductAuthorityFullException) {
            throw AgentLimitException(
                AgentErrorCode.AGENT_RUN_STATE_LIMIT, RunBound.RUN_STATE_BYTES)
        } catch (argument: ToolArgumentException) {
            // A bad argument costs this one call, not the whole run.
            ObservationEnvelope.error(request, "AGENT_TOOL_ARGUMENT_INVALID")
        } catch (failure: RuntimeException) {
            // ANY throw from a leaf body is a contained tool fault, not a run-ending crash
            ObservationEnvelope.error(request, "AGENT_TOOL_FAILED")
        }
        // Record the arguments the planner limited under the "limited" metadata key.
        val projected = if (plan.arguments.limited.isEmpty()) {
            envelope
        } else {
            envelope.copy(metadata = envelope.metadata + ("limited" to JsonObject(plan.arguments.limited.mapValues { entry ->
                JsonPrimitive(entry.value)
            })))
        }
        val code =
            runCatching { projected.metadata["code"]?.jsonPrimitive?.content }.getOrNull()
        // Nanoseconds are converted to whole milliseconds, truncating. For example, 2_500_000 ns
        // gives 2.
        val duration = (deps.nanoTime() - started) / 1_000_000
        // Report unknown handles, with whether they were minted-shaped and, if enabled, their kinds.
        if (code == "UNKNOWN_HANDLE") {
            deps.hooks.unknownHandle(
                plan.descriptor.id,
                handlesAreShaped(plan),
                if (deps.handleKinds) HandleKind.of(handleValues(plan)) else null,
            )
        } else if (deps.handleKinds) {
            // A read_source that succeeded reports the kind of handle its `source` argument was.
            val resolved = deps.hooks
            if (plan.descriptor.id == "knowledge.read_source" &&
                (projected.status == ObservationStatus.OK ||
                    projected.status == ObservationStatus.PARTIAL)) {
                val kind = plan.arguments.string("source")?.let { HandleKind.of(listOf(it)) }
                // Only UNIT and LABEL kinds are reported. Any other kind, or a missing source, is
                // not reported.
                if (kind == "UNIT" || kind == "LABEL") resolved.passageSourceResolved(plan.descriptor.id, kind)
            }
        }

        deps.hooks.callCompleted(
            plan.descriptor.id, plan.descriptor.version, projected.status, duration, code,
            plan.key, projected.admittedLabels,
        )
        return projected
    }

    /** True when there is at least one handle value and every one of them is minted-shaped. */
    private fun handlesAreShaped(plan: CallPlan.Run): Boolean {
        val candidates = handleValues(plan)
        // all() is true on an empty list, so this guard makes "no handles" count as not shaped.
        return candidates.isNotEmpty() && candidates.all { MINTED_HANDLE.matches(it) }
    }

    /** Every handle-marked argument value, scalar and array. */
    private fun handleValues(plan: CallPlan.Run): List<String> {
        return plan.descriptor.inputSchema.properties.flatMap { (name, schema) ->
            when {
                schema is ToolSchema.Str && schema.handle -> listOfNotNull(plan.arguments.string(name))
                schema is ToolSchema.Arr && (schema.items as? ToolSchema.Str)?.handle == true ->
                    plan.arguments.strings(name).orEmpty()
                else -> emptyList()
            }
        }
    }

    private fun refusal(tool: String, code: String, detail: String?): String = buildJsonObject {
        put("tool", tool)
        put("status", "ERROR")
        put("code", code)
        // "detail" is omitted entirely when null.
        if (detail != null) put("detail", detail)
    }.toString()
}
