package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.ObservationRenderer
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadPage
import com.dordatro.desktop.core.search.unit.ReadTarget
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class KnowledgeTools(private val ports: KnowledgeToolPorts) {
    // ---- wiring ----

    // Turns a changed materialization or invalid arguments into an error envelope.
    internal suspend inline fun guarded(
        call: ToolCallRequest,
        block: suspend () -> ObservationEnvelope,
    ): ObservationEnvelope =
        try {
            // Only these two exception types become envelopes; any other exception propagates to
            // the caller.
            block()
        } catch (e: MaterializationChangedException) {
            // A changed materialization maps to UNAVAILABLE rather than ERROR, so it is reported
            // apart from bad arguments.
            ObservationEnvelope.error(
                call,
                "SOURCE_MATERIALIZATION_CHANGED",
                ObservationStatus.UNAVAILABLE,
            )
        } catch (e: ToolArgumentException) {
            ObservationEnvelope.error(call, "INVALID_ARGUMENTS", ObservationStatus.ERROR)
        }

    // ---- helpers ----

    // Helpers for fitting a read page into a byte budget: the draft is built with
    // counted = -1; fittedFits checks whether its rendering fits the budget, and
    // fittedGaveUp rebuilds the page with as many content items as the bounded
    // rendering kept.
    private suspend fun ReadCall.fittedDraft(page: ReadPage): ObservationEnvelope =
        pageEnvelope(call, context, entry, page, runState, counted = -1, join = true)

    private suspend fun ReadCall.fittedFits(
        maxBlockBytes: Int,
        page: ReadPage,
    ): Boolean {
        val draft = fittedDraft(page)
        // The budget is in UTF-8 bytes, not characters, so a multibyte character counts for more
        // than one.
        return ObservationRenderer.render(draft).encodeToByteArray().size <= maxBlockBytes
    }

    private suspend fun ReadCall.fittedGaveUp(
        maxBlockBytes: Int,
        page: ReadPage,
    ): ObservationEnvelope {
        val draft = fittedDraft(page)
        // The page is rendered twice: once bounded, to learn how many content items fit, and again
        // with that count.
        val bounded = ObservationRenderer.renderBounded(draft, maxBlockBytes)
        // counted is the number of items the bounded rendering kept, e.g. 7 of 12 items if only 7
        // fit.
        return pageEnvelope(
            call, context, entry, page, runState, counted = bounded.envelope.content.size, join = true,
        )
    }

    private fun ToolSchema.ObjBuilder.listSourcesSchema() {
        integer("limit", "Max sources to list", 1, 200)
        // importedRange is offered only when a time port is configured, so the schema changes with
        // the ports.
        if (ports.time != null) {
            TimeArguments.rangeSchema(
                this,
                "importedRange",
                "For questions about what the user added, saved or imported in a period: lists only those",
            )
        }
    }

    private fun ToolSchema.ObjBuilder.inspectStructureSchema() {
        handle("source", "A source handle from list_sources")
        integer("maxSections", "Cap on section rows", 1, 400, true)
        required("source")
    }

    private fun ToolSchema.ObjBuilder.readSourceSchema() {
        handle("source", "A source handle from list_sources")
        enum_(
            "target",
            listOf("WHOLE", "PAGE", "PAGE_RANGE", "HEADING", "UNITS", "CURSOR"),
            "What to read",
        )
        integer("page", "First page (PAGE, PAGE_RANGE)", 1, 100_000)
        integer("lastPage", "Last page (PAGE_RANGE)", 1, 100_000)
        string("heading", "Heading path or fragment (HEADING)", 200)
        // At most 64 unit handles may be requested in one UNITS read.
        array("units", ToolSchema.Str(handle = true), "Unit handles (UNITS)", 64)
        string("cursor", "Cursor from a previous read (CURSOR)", 1024)
        integer("maxUnits", "Units per page", 1, 200, true)
        // maxChars must be at least 200 and at most 60,000 per page.
        integer("maxChars", "Characters per page", 200, 60_000, true)
        // Only source and target are required; the other fields apply to particular targets, as
        // their descriptions list.
        required("source", "target")
    }

    private fun JsonArrayBuilder.ambiguousCandidates(
        result: PinnedReadResult.NotUniquelyIdentified,
        handles: RunHandles,
    ) {
        for (candidate in result.candidates) {
            add(
                buildJsonObject {
                    // Each candidate gets a run unit handle and its raw locator as the heading, so
                    // a follow-up UNITS read can select one.
                    put("unit", handles.unitHandle(candidate.unit.id))
                    put("heading", candidate.locator.rawValue)
                },
            )
        }
    }

    private fun ToolSchema.ObjBuilder.expandEvidenceSchema() {
        handle("label", "An evidence label such as S3")
        // before and after each accept 0 to 5 neighbouring units.
        integer("before", "Units before", 0, 5, true)
        integer("after", "Units after", 0, 5, true)
        required("label")
    }

    private companion object

    private class ReadCall(
        val call: ToolCallRequest,
        val context: RunToolContext,
        val entry: SourceManifestEntry,
        val runState: KnowledgeRunState,
    )

    // Either a parsed read target or an error code.
    private sealed interface TargetOrError {
        data class Target(val target: ReadTarget) : TargetOrError

        data class Error(val code: String) : TargetOrError
    }

    sealed interface WholeRead {
        // The shown envelope and the size of its text in bytes.
        class Shown(val envelope: ObservationEnvelope, val textBytes: Int) : WholeRead

        data object TooLarge : WholeRead

        data object Failed : WholeRead
    }

    // Reads a whole source within a byte limit.
    interface WholeReader {
        suspend fun read(
            entry: SourceManifestEntry,
            context: RunToolContext,
            maxBytes: Int,
        ): WholeRead
    }
}
