/*
 * Turns control-tool calls into updates of the agent's own state and reports the outcome back as
 * observation metadata. Every executor reads its JSON arguments, then either calls onPlan or
 * changes the shared findings or notes, and finally returns an envelope that echoes the call's id,
 * tool and version. The findings and notes objects persist across calls, so totals and kept counts
 * reflect everything accumulated so far. Only record-findings can answer with ERROR.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.FindingInput
import com.dordatro.desktop.core.agent.ledger.FindingsUpdate
import com.dordatro.desktop.core.agent.ledger.ProgressNotes
import com.dordatro.desktop.core.agent.ledger.WorkingFindings
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Executors for the control tools. Their only effects are on the agent's own [WorkingFindings] and
 * [ProgressNotes], plus the [onPlan] callback.
 */
internal class ControlExecutors(
    private val findings: WorkingFindings,
    private val notes: ProgressNotes? = null,
    private val knownLabel: (String) -> Boolean = { false },
    private val onPlan: suspend (List<String>) -> Unit,
) {
    /** The plan and findings executors, plus the progress executor when [notes] is set. */
    fun executors(): Map<ToolId, ToolExecutor> =
        base() + listOfNotNull(notes?.let { ControlTools.PROGRESS to progress(it) })

    private fun progress(notes: ProgressNotes): ToolExecutor = object : ToolExecutor {
        override suspend fun execute(
            call: ToolCallRequest,
            context: RunToolContext,
        ): ObservationEnvelope {
            // A missing "parts" key yields an empty list, but a value that is present and not an
            // array makes jsonArray throw.
            val parts = call.arguments.raw["parts"]?.jsonArray.orEmpty()
            // Labels from all parts are merged and deduplicated. For example, parts
            // [{labels:[a,b]},{labels:[b,c]}] give [a,b,c].
            val named = parts.flatMap { part ->
                part.jsonObject["labels"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
            }.distinct()
            // The first list holds labels the predicate accepts. With the default predicate, every
            // label lands in unknown, so note receives an empty list.
            val (known, unknown) = named.partition(knownLabel)
            // Only known labels reach the notes; unknown ones are merely counted in the metadata.
            notes.note(known)
            return ObservationEnvelope(
                callId = call.callId,
                tool = call.tool,
                version = call.version,
                status = ObservationStatus.OK,
                metadata = buildJsonObject {
                    // This counts raw parts, not labels: the example above reports 2.
                    put("parts", parts.size)
                    // Read after note, so it reflects the notes' state including this call.
                    put("kept", notes.kept.size)
                    put("unknown", unknown.size)
                    putJsonArray("notInFull") {
                        // Known labels from this call for which notes.isLight returns true.
                        known.filter(notes::isLight).forEach { add(it) }
                    }
                },
            )
        }
    }

    private fun base(): Map<ToolId, ToolExecutor> = mapOf(
        ControlTools.UPDATE_PLAN to object : ToolExecutor {
            override suspend fun execute(
                call: ToolCallRequest,
                context: RunToolContext,
            ): ObservationEnvelope {
                val steps = call.arguments.strings("steps").orEmpty()
                // The callback is awaited before the envelope is built, so the plan has been
                // handed over by the time the caller sees OK. A missing "steps" key passes an
                // empty list.
                onPlan(steps)
                return ObservationEnvelope(
                    callId = call.callId,
                    tool = call.tool,
                    version = call.version,
                    status = ObservationStatus.OK,
                    metadata = buildJsonObject { put("steps", steps.size) },
                )
            }
        },
        ControlTools.RECORD_FINDINGS to object : ToolExecutor {
            override suspend fun execute(
                call: ToolCallRequest,
                context: RunToolContext,
            ): ObservationEnvelope {
                // Each array element must be an object; toFindingInput throws if topic or
                // conclusion is absent.
                val inputs = call.arguments.raw["findings"]?.jsonArray.orEmpty()
                    .map { it.jsonObject.toFindingInput() }
                val removeTopics = call.arguments.strings("removeTopics").orEmpty()
                // Additions and topic removals go to findings in a single apply call, which
                // decides acceptance.
                return when (val update = findings.apply(inputs, removeTopics)) {
                    is FindingsUpdate.Accepted -> ObservationEnvelope(
                        callId = call.callId,
                        tool = call.tool,
                        version = call.version,
                        status = ObservationStatus.OK,
                        metadata = buildJsonObject {
                            // These three counts come from the update result itself.
                            put("added", update.added)
                            put("replaced", update.replaced)
                            put("removed", update.removed)
                            // total and bytes are read from findings after apply, so they describe
                            // the whole stored set, not just this call.
                            put("total", findings.all.size)
                            put("bytes", findings.bytes)
                        },
                    )
                    is FindingsUpdate.Rejected -> ObservationEnvelope(
                        callId = call.callId,
                        tool = call.tool,
                        version = call.version,
                        status = ObservationStatus.ERROR,
                        metadata = buildJsonObject {
                            // The rejection reason's enum name is prefixed with FINDINGS_ to form
                            // the error code.
                            put("code", "FINDINGS_${update.reason.name}")
                            // The reference key is added only when the rejection carries one.
                            update.reference?.let { put("reference", it) }
                        },
                    )
                }
            }
        },
    )

    // getValue throws when topic or conclusion is missing, while absent labels or units default to
    // empty lists.
    private fun JsonObject.toFindingInput(): FindingInput = FindingInput(
        topic = getValue("topic").jsonPrimitive.content,
        conclusion = getValue("conclusion").jsonPrimitive.content,
        labels = this["labels"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
        units = this["units"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
    )
}
