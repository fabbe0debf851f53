package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadRequest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {

    private companion object

    /**
     * The descriptor is read-only, caps observations at 64 KiB and never feeds independently.
     */
    private fun readSource(): ToolDescriptor = ToolDescriptor(
        id = ToolId("knowledge.read_source"), version = 1,
        displayName = "Read source",
        description = "Reads exact text from one source by page, page range, heading, unit handles or a cursor from a previous read. Returns labelled passages; continue with the cursor until exhausted.",
        inputSchema = ToolSchema.obj {
            property("source", "Source handle (s#)", ToolSchema.string())
            property(
                "mode",
                "Target kind",
                ToolSchema.enum("read", "page", "section", "text", "quote", "passage"),
            )
            property("page", "Exact page number (page mode)", ToolSchema.integer())
            property("pageStart", "First page of an inclusive range (page mode)", ToolSchema.integer())
            property("pageEnd", "Last page of an inclusive range (page mode)", ToolSchema.integer())
            property("section", "Exact heading path, outermost first", ToolSchema.array { item(ToolSchema.string()) })
            property("sourceSectionPath", "Section path when resuming a heading read", ToolSchema.array { item(ToolSchema.string()) })
            property("units", "Source unit handles", ToolSchema.array { item(ToolSchema.string()) })
            property("unit", "Source unit handle (text target)", ToolSchema.string())
            property("unitStart", "First unit of the text range", ToolSchema.integer())
            property("unitEnd", "Last unit of the text range", ToolSchema.integer())
            property("quote", "Exact quote copied from an earlier read (pass 3-5 times, delimited by '...', to disambiguate)", ToolSchema.string())
            property("nearHandle", "Quote mode: select the occurrence nearest this handle (from an ambiguous reply)", ToolSchema.string())
            property("continuation", "Opaque cursor from a previous read's hints", ToolSchema.string())
            property("maxUnits", "Maximum source units to return", ToolSchema.integer())
            property("maxChars", "Maximum characters to return", ToolSchema.integer())
        },
        suggestedHandleTypes = setOf("read", "page", "section", "text", "quote", "passage"),
        defaultPolicy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        maxObservationBytes = 65_536,
        independentFeed = { false },
        executor = object : ToolExecutor {

            // Every call goes through guarded(call) before the read logic runs.
            override suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope =
                guarded(call) { readExecute(call, context) }
        },
    )

    // Resolves the source and target, then reads the pinned revision under the guard.
    internal suspend fun readExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
        // The run state is fetched once, so handle lookup, passage fallback and sizing all see the
        // same snapshot within this call.
        val runState = state()
        val handles = runState.handles
        val handleId = call.arguments.requireString("source")
        // A handle that is not a known source is tried as a passage before the call fails with
        // UNKNOWN_HANDLE and NOT_FOUND.
        val entry = handles.source(handleId)
            ?: passageSource(handleId, runState)
            ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
        val target = when (val e = readTarget(call, context, entry, handles)) {
            // A null target means the arguments did not form any valid target; a specific code
            // from readTarget is reported as is.
            null -> return ObservationEnvelope.error(call, "INVALID_TARGET", ObservationStatus.ERROR)
            is TargetOrError.Error -> return ObservationEnvelope.error(call, e.code, ObservationStatus.ERROR)
            is TargetOrError.Target -> e.target
        }
        val sizing = runState.readSizing()
        val request = ReadRequest(
            documentVersionId = entry.documentVersionId,
            sourceRevisionId = entry.sourceRevisionId,
            target = target,
            maxUnits = call.arguments.int("maxUnits") ?: sizing?.maxUnits ?: 40,
            maxChars = call.arguments.int("maxChars") ?: sizing?.maxChars ?: 12_000,
        )
        // The read runs only with this document version pinned and raw structure available, so the
        // revision cannot shift under it.
        return ports.guard.guarded(
            pinned = listOf(entry.documentVersionId),
            capabilities = listOf(MaterializationCapability.RAW_STRUCTURE),
        ) {
            when (val result = ports.reader.read(request)) {
                // With sizing, the page is fitted to its byte bound; otherwise the plain page envelope is built.
                is PinnedReadResult.Page -> if (sizing != null)
                    // The page is trimmed to fit the sizing's byte bound.
                    fitted(ReadCall(call, context, entry, runState), request, result.page, sizing.boundBytes)
                else pageEnvelope(call, context, entry, result.page, runState)
                is PinnedReadResult.RevisionChanged -> ObservationEnvelope.error(call, "SOURCE_REVISION_CHANGED", ObservationStatus.UNAVAILABLE)
                is PinnedReadResult.NotUniquelyIdentified -> ambiguous(call, result, handles)
                // A missing heading points the caller to inspecting structure or reading by page
                // instead.
                PinnedReadResult.HeadingNotFound -> ObservationEnvelope(
                    callId = call.callId, tool = call.tool, toolVersion = call.version, status = ObservationStatus.NOT_FOUND,
                    summary = buildJsonObject {
                        put("code", "HEADING_NOT_FOUND")
                        putJsonArray("hints") {
                            add(JsonPrimitive("INSPECT_STRUCTURE"))
                            add(JsonPrimitive("READ_PAGE"))
                        }
                    },
                )
                is PinnedReadResult.OutOfRange -> ObservationEnvelope(
                    callId = call.callId, tool = call.tool, toolVersion = call.version, status = ObservationStatus.NOT_FOUND,
                    summary = buildJsonObject {
                        put("code", "OUT_OF_RANGE")
                        // The maximum is included only when the reader reports one.
                        result.maximum?.let { put("maximum", it) }
                    },
                )
                PinnedReadResult.Unavailable -> ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
            }
        }
    }
}
