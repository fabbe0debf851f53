package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.agent.ToolCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Decides the outcome of each turn's tool calls against one snapshot, so every call in a turn is
 * judged by the same tool set.
 */
internal class BatchValidator(private val snapshot: ToolSnapshot, private val maxCallsPerTurn: Int,
    private val restore: ((ToolDescriptor, ToolArguments) -> ToolArguments?)? = null,
    private val lowerCounts: Boolean = false) {
    // Turns a turn's calls into one batch outcome: no calls, a rejection of the
    // whole batch, a lone finish, or a per-call plan for every call.
    fun validate(calls: List<ToolCall>, finishOnly: Boolean, allowFinish: Boolean = true, finishTool: String = ControlTools.FINISH_ANSWER.value): TurnBatch {
        val finishCount = calls.count { it.name == finishTool }
        // Identical calls (same name, same canonical arguments) count once
        // against the per-turn budget.
        val unique = calls.distinctBy { it.name to canonical(it.arguments) }
        // Order matters: an empty turn is NoCalls even when finishOnly is set, and finish checks
        // run before finishOnly and the size limit.
        return when {
            calls.isEmpty() -> TurnBatch.NoCalls
            // A finish call must be the only call of its turn.
            finishCount > 0 && calls.size > 1 -> TurnBatch.Rejected(calls, FINISH_NOT_ALONE)
            // Past the previous case, a finish call here is the only call, so single() cannot
            // fail.
            finishCount == 1 && !allowFinish -> TurnBatch.Rejected(calls, FINISH_NOT_ALLOWED)
            finishCount == 1 -> TurnBatch.Finish(calls.single())
            finishOnly -> TurnBatch.Rejected(calls, FINISH_REQUIRED)
            // Only distinct calls count, yet every call is planned: with a limit of 2, calls A, A,
            // B pass and yield three plans.
            unique.size > maxCallsPerTurn -> TurnBatch.Rejected(calls, BATCH_TOO_LARGE)
            else -> TurnBatch.Execute(calls.map { plan(it) })
        }
    }

    private fun plan(call: ToolCall): CallPlan {
        // A malformed wire name is treated as an unknown tool.
        val id = runCatching { ToolId(call.name) }.getOrNull()
        val entry = id?.let { snapshot.entry(it) }
        return when {
            // A name that is not a valid ToolId or has no snapshot entry lands here.
            entry == null -> CallPlan.Refused(call, "AGENT_UNKNOWN_TOOL")
            // An unavailable tool is refused with the reason it is unavailable.
            entry.availability is ToolAvailability.Unavailable -> CallPlan.Refused(
                call,
                "AGENT_TOOL_UNAVAILABLE",
                RefusalDetails.ofCode(entry.availability.reason),
            )
            // submitVerification is never permitted in an ordinary turn.
            id == ControlTools.SUBMIT_VERIFICATION -> CallPlan.Refused(call, NOT_ALLOWED_THIS_TURN)
            else -> decode(call, entry.descriptor)
        }
    }

    // Parses the arguments against the descriptor taken from this turn's snapshot.
    private fun decode(call: ToolCall, descriptor: ToolDescriptor): CallPlan = try {
        // Privacy aliases are restored against this descriptor, when a restorer is set;
        // everything downstream reads the restored arguments.
        val parsed = ToolArguments.parse(descriptor.inputSchema, call.arguments, descriptor.maxArgumentBytes, lowerCounts)
        // A restorer returning null leaves the parsed arguments in use.
        val restored = restore?.invoke(descriptor, parsed) ?: parsed
        // The limited flag of the parsed arguments is carried over to the restored ones.
        CallPlan.Run(call, descriptor, restored.withLimited(parsed.limited), descriptor.id.value + "#" + canonical(call.arguments))
    } catch (error: AgentEgressException) {
        // This can come from parsing or from the restorer.
        CallPlan.Refused(call, "AGENT_TOOL_ARGUMENT_INVALID", RefusalDetails.ofEgress(error.rejection))
    } catch (error: ToolArgumentException) {
        // Details come from the validator's typed errors, so a repair can name the slot at fault.
        CallPlan.Refused(call, "AGENT_TOOL_ARGUMENT_INVALID", RefusalDetails.ofArgumentErrors(descriptor.inputSchema, error.errors))
    }

    companion object {
        const val FINISH_NOT_ALONE = "FINISH_MUST_BE_ONLY_CALL"
        const val NOT_ALLOWED_THIS_TURN = "TOOL_NOT_ALLOWED_THIS_TURN"
        const val BATCH_TOO_LARGE = "BATCH_TOO_LARGE"
        const val FINISH_NOT_ALLOWED = "FINISH_NOT_ALLOWED_THIS_TURN"
        // A turn that had to finish but made no finish call.
        const val FINISH_REQUIRED = "FINISH_REQUIRED"

        /**
         * A hint appended to a refusal when the arguments hold a privacy placeholder
         * that was not given to the model in this run.
         */
        const val UNKNOWN_ALIAS_HINT =
            ": a privacy placeholder in the arguments was not given to you in this run; " +
                "copy one exactly as you received it, or use the ordinary words of the request"

        private val json = Json

        // Key-sorted canonical JSON, so two argument objects that differ only in field
        // order hash — and therefore dedupe — as the same call. Falls back to the raw
        // string if it was not valid JSON.
        fun canonical(arguments: String): String =
            runCatching { sorted(json.parseToJsonElement(arguments)).toString() }.getOrDefault(arguments)

        /**
         * Only object keys are reordered, at every depth; array order is kept because it is part
         * of the value.
         */
        private fun sorted(element: JsonElement): JsonElement = when (element) {
            is JsonObject -> JsonObject(element.entries.sortedBy { it.key }.associate { (k, v) -> k to sorted(v) })
            is JsonArray -> JsonArray(element.map(::sorted))
            else -> element
        }
    }
}
