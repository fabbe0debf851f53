/*
 * Builds the descriptors for the agent's control tools: capability discovery, planning, findings,
 * optional progress notes, finishing, verification and source mapping. descriptors() assembles
 * them fresh on every call, and each pairs a JSON schema, search keywords, a read-only policy and
 * an always-available check with an executor. Only discovery runs here, reading the tool snapshot
 * through the supplied function at execution time. The other tools look up their executor in
 * engineExecutors by id and fall back to one that returns an ENGINE_EXECUTOR_MISSING error with
 * UNAVAILABLE status.
 */
package com.dordatro.desktop.core.agent.tools.control

import com.dordatro.desktop.core.agent.finalize.FinishPayload
import com.dordatro.desktop.core.agent.finalize.SupportMapPayload
import com.dordatro.desktop.core.agent.finalize.VerificationPayload
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.settings.AgentProfilesConfig
import kotlin.math.max
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * snapshot is a function rather than a value, so discovery sees the tools as they stand when it
 * executes, not when this object was built. The labels and chartAsked flags only change the finish
 * tool's description and schema, and progress decides whether that tool is offered at all.
 */
class ControlTools(
    private val snapshot: () -> ToolSnapshot,
    private val engineExecutors: Map<ToolId, ToolExecutor> = emptyMap(),
    private val profiles: AgentProfilesConfig = AgentProfilesConfig(),
    private val labels: Boolean = false,
    private val chartAsked: Boolean = false,
    private val progress: Boolean = false,
) {
    /**
     * listOfNotNull drops the null left when progress is false, so the list has seven descriptors
     * with it and six without. The order otherwise stays fixed.
     */
    fun descriptors(): List<ToolDescriptor> = listOfNotNull(
        discover(), updatePlan(), recordFindings(),
        if (progress) progress() else null,
        finishAnswer(), submitVerification(), mapSupports(),
    )

    /**
     * The fallback returns an error envelope instead of throwing. A tool whose engine executor was
     * never registered still appears in the list, and a call to it yields an UNAVAILABLE
     * observation.
     */
    private fun engineOnly(id: ToolId) = engineExecutors[id] ?: object : ToolExecutor {
        override suspend fun execute(call: ToolCallRequest, context: RunToolContext) =
            ObservationEnvelope.error(call, "ENGINE_EXECUTOR_MISSING", ObservationStatus.UNAVAILABLE)
    }

    private fun discover(): ToolDescriptor = ToolDescriptor(
        DISCOVER,
        1,
        "Discover capabilities",
        "Lists this run's tools with purpose, risk and why any is unavailable. Call it before saying Brightfolio cannot do something.",
        ToolSchema.obj {
            // Both arguments are optional because neither is listed as required. The snapshot's
            // discover receives the query as-is, whether or not it is present.
            string("query", "What you are looking for (optional)", maxLength = 200)
            integer("limit", "Max tools", minimum = 1, maximum = 24)
        },
        setOf("tools", "capabilities", "can", "help"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        availability = { ToolAvailability.Available },
        executor = object : ToolExecutor {
            override suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
                // When int("limit") yields null, 12 tools are requested. The schema declares 1 to
                // 24, but the value read here is passed on without clamping.
                val limit = call.arguments.int("limit") ?: DEFAULT_LIMIT
                val found = snapshot().discover(call.arguments.string("query"), limit)
                return ObservationEnvelope(
                    callId = call.callId,
                    tool = call.tool,
                    version = call.version,
                    status = ObservationStatus.OK,
                    metadata = buildJsonObject {
                        // count is the size of the list the snapshot returned after applying the
                        // limit, so it can be smaller than the number of registered tools.
                        put("count", found.size)
                        putJsonArray("tools") {
                            found.forEach { tool ->
                                add(buildJsonObject {
                                    put("id", tool.id.value); put("version", tool.version)
                                    put("name", tool.userFacingName)
                                    put("purpose", tool.purpose)
                                    put("risk", tool.risk.name)
                                    // The safe cast treats any availability other than Unavailable
                                    // as available. For an Unavailable tool, the entry gets
                                    // available false plus its reason, and unavailableReason is
                                    // omitted otherwise.
                                    val unavailable = tool.availability as? ToolAvailability.Unavailable
                                    put("available", unavailable == null)
                                    if (unavailable != null) put("unavailableReason", unavailable.reason)
                                })
                            }
                        }
                    },
                )
            }
        },
    )

    private fun updatePlan(): ToolDescriptor = ToolDescriptor(
        UPDATE_PLAN,
        1,
        "Update plan",
        "Publishes up to five short user-facing steps for multi-step work. Optional for simple lookups; never a substitute for doing the work.",
        ToolSchema.obj {
            // Each step must be a string of 1 to 120 characters. required only demands that the
            // key be present, and no minItems is set, so an empty steps array passes the schema.
            array(
                name = "steps",
                description = "Ordered steps",
                maxItems = 5,
                items = ToolSchema.Str(maxLength = 120, minLength = 1),
            )
            required("steps")
        },
        setOf("plan", "steps"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        availability = { ToolAvailability.Available },
        executor = engineOnly(UPDATE_PLAN),
    )

    private fun recordFindings(): ToolDescriptor = ToolDescriptor(
        RECORD_FINDINGS,
        1,
        "Record findings",
        "Keeps a bounded set of concise conclusions linked to evidence labels and covered unit handles. Findings are navigation aids and never create evidence.",
        ToolSchema.obj {
            // Within each finding only topic and conclusion are required. Evidence labels are
            // capped at 24 and unit handles at 64, with no length limit on the individual strings.
            array(
                name = "findings",
                description = "Findings to add or replace by topic",
                maxItems = 16,
                items = ToolSchema.obj {
                    string("topic", maxLength = 80, minLength = 1)
                    string("conclusion", maxLength = 400, minLength = 1)
                    array(
                        "labels",
                        items = ToolSchema.Str(),
                        maxItems = 24,
                    )
                    array(
                        "units",
                        items = ToolSchema.Str(),
                        maxItems = 64,
                    )
                    required("topic", "conclusion")
                },
            )
            // removeTopics is left out of required, so a call may add findings without removing
            // any. Its entries share the 80-character cap used for a finding's topic.
            array(
                name = "removeTopics",
                items = ToolSchema.Str(maxLength = 80),
                maxItems = 16,
            )
            required("findings")
        },
        setOf("findings", "notes", "working"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        availability = { ToolAvailability.Available },
        executor = engineOnly(RECORD_FINDINGS),
    )

    // Bounded to six parts of at most 120 characters each.
    private fun progress(): ToolDescriptor = ToolDescriptor(
        PROGRESS,
        1,
        "Note progress",
        "Each step, beside your searches and reads: the parts of the question, whether each is done, and the labels of the passages its answer needs. Listed passages stay in full.",
        ToolSchema.obj {
            // Each part must carry ask and done. labels is optional and accepts up to 24 strings.
            array(
                name = "parts",
                items = ToolSchema.obj {
                    string("ask", maxLength = 120, minLength = 1)
                    boolean("done")
                    array("labels", items = ToolSchema.Str(), maxItems = 24)
                    required("ask", "done")
                },
                maxItems = 6,
            )
            required("parts")
        },
        setOf("progress", "notes", "parts"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        availability = { ToolAvailability.Available },
        executor = engineOnly(PROGRESS),
    )

    /**
     * The description is built by concatenation: LABELS_NOTE is appended only when labels is true,
     * and CHART_NOTE only when labels and chartAsked are both true, so chartAsked alone adds
     * nothing. The same labels flag goes to FinishPayload.schema together with the profiles.
     */
    private fun finishAnswer(): ToolDescriptor = ToolDescriptor(
        FINISH_ANSWER,
        1,
        "Finish answer",
        "Submits the final answer for validation; the only call in its turn." +
            " Write the answer as plain safe Markdown with no claim delimiters or [S#]" +
            " markers — Brightfolio places citations and then asks which sources back each" +
            " sentence. Never claim unestablished coverage, and stay within the size" +
            " bounds stated in the runtime block." +
            (if (labels) LABELS_NOTE else "") +
            (if (labels && chartAsked) CHART_NOTE else ""),
        FinishPayload.schema(profiles, labels),
        setOf("finish", "answer", "done"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        maxArgumentBytes = FINISH_ARGUMENT_BYTES,
        availability = { ToolAvailability.Available },
        executor = engineOnly(FINISH_ANSWER),
    )

    /**
     * The schema comes from the profiles, and arguments are capped at VERIFICATION_ARGUMENT_BYTES.
     */
    private fun submitVerification(): ToolDescriptor = ToolDescriptor(
        SUBMIT_VERIFICATION,
        1,
        "Submit verification",
        "Review batch only: echo the batch id and return one row per listed item id — the id, its verdict and, for a failing verdict, optionally one reason code. Every id exactly once. No prose.",
        VerificationPayload.schema(profiles),
        setOf("verify", "review"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        maxArgumentBytes = VERIFICATION_ARGUMENT_BYTES,
        availability = { ToolAvailability.Available },
        executor = engineOnly(SUBMIT_VERIFICATION),
    )

    /**
     * One schema must serve both profiles, so it is sized by the larger unit limit. For example,
     * standard 40 and deepSource 80 give a bound of 80.
     */
    private fun mapSupports(): ToolDescriptor = ToolDescriptor(
        MAP_SUPPORTS,
        1,
        "Map sources",
        "Answer mapping only: one row per listed sentence id with the evidence labels (S#) of the passages that state it, or product/run authority ids; an empty list when it states no fact. No prose.",
        SupportMapPayload.schema(
            max(profiles.standard.maxAnswerUnits, profiles.deepSource.maxAnswerUnits),
        ),
        setOf("map", "sources"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        true,
        maxArgumentBytes = MAP_ARGUMENT_BYTES,
        availability = { ToolAvailability.Available },
        executor = engineOnly(MAP_SUPPORTS),
    )

    /**
     * The ids are public so that callers can key engineExecutors with the same values that
     * engineOnly looks up.
     */
    companion object {
        val DISCOVER = ToolId("agent.discover_capabilities")
        val UPDATE_PLAN = ToolId("agent.update_plan")
        val RECORD_FINDINGS = ToolId("agent.record_findings")
        // This id exists even when the progress flag leaves the tool out of descriptors().
        val PROGRESS = ToolId("agent.progress")
        val FINISH_ANSWER = ToolId("agent.finish_answer")
        val SUBMIT_VERIFICATION = ToolId("agent.submit_verification")
        val MAP_SUPPORTS = ToolId("agent.map_supports")

        // Number of tools the discover call lists when no limit is given.
        private const val DEFAULT_LIMIT = 12

        // The note begins with a space because it is appended directly after the base finish
        // description's closing sentence, as is CHART_NOTE.
        const val LABELS_NOTE =
            " Optional presentation: label a Markdown table already in the answer when" +
                " typed sorting, a side-by-side comparison, grouped rows or a chart" +
                " (only if asked or clearly helpful) makes it easier to read; labels hold" +
                " no values and no text. Never label a plain factual answer or a table" +
                " rebuilt from an unclear layout; if a table shows only part of the data," +
                " say how many rows it shows."

        const val CHART_NOTE =
            " The person asked for a chart: write the figures as a Markdown table" +
                " and label it CHART (x = the column of periods or names, series =" +
                " number columns in one unit)."

        // Argument size bounds for the finishing, verification and mapping calls.
        const val FINISH_ARGUMENT_BYTES = 65_536
        // 12,288 bytes is 12 KiB, the map cap of 16,384 is 16 KiB and the finish cap of 65,536 is
        // 64 KiB. Only these three tools pass maxArgumentBytes, and the other four descriptors
        // leave it unset.
        const val VERIFICATION_ARGUMENT_BYTES = 12_288
        const val MAP_ARGUMENT_BYTES = 16_384
    }
}
