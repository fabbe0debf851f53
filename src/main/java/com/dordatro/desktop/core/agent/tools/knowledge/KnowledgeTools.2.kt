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
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Run state is read through a function on each call, so each execution sees the handles and
 * authority current at that moment.
 */
class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {
    private suspend fun listSourcesExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
        val handles = state().handles
        // The limit defaults to 50 when the argument is absent.
        val limit = call.arguments.int("limit") ?: 50
        // An import range nothing was imported in narrows the listing to nothing rather than
        // widening it to everything. Without a range no filter applies.
        val time = ports.time?.let { dates ->
            call.arguments.obj("importedRange")
                ?.let { TimeArguments.imported(it, dates, handles.sources.map { view -> view.second }) }
        }
        // This is null when there is no time port or no range was passed, which lets every source
        // through. An empty set lets none through.
        val inWindow = time?.importedEntries?.mapTo(HashSet()) { it.documentVersionId }
        val entries = handles.sources.filter {
            inWindow == null || it.second.documentVersionId in inWindow
        }
        val shown = entries.take(limit)
        // Without a dater the listing carries no dates.
        val datings =
            ports.dater?.of(shown.map { it.second.documentVersionId }) ?: emptyMap()
        val rowItems = buildJsonArray {
            shown.forEach { (handle, entry) ->
                val document = ports.documents.getDocument(entry.documentId)
                val report = ports.reports.getReport(entry.documentVersionId)
                add(buildJsonObject {
                    put("handle", handle)
                    put("name", document?.displayName ?: "")
                    put("type", document?.originalExtension ?: document?.mediaType ?: "")
                    put("units", report?.unitCount ?: 0)
                    report?.pageCount?.let { put("pages", it) }
                    // Readable means extraction completed; otherwise the unreadable-page
                    // count tells how many pages yielded no text.
                    put("readable", document != null && (report == null || report.isComplete))
                    // Pages without text are summed across three causes. For example, 2 image-only
                    // pages, 1 failed page and 0 empty pages give 3.
                    val unreadable = report?.let {
                        it.pagesImagesWithoutText + it.pagesFailed + it.pagesEmpty
                    } ?: 0
                    if (unreadable > 0) put("unreadablePages", unreadable)
                    datings[entry.documentVersionId]?.let { dating ->
                        put("imported", dating.imported.toString())
                        val label = dating.documentDate
                        // The document date, its kind and the estimated flag appear only when a
                        // document date exists. The import instant appears whenever a dating
                        // exists.
                        if (label != null) {
                            put("documentDate", label)
                            dating.kind?.let { put("dateKind", it) }
                            put("estimated", dating.estimated)
                        }
                    }
                })
            }
        }
        // A listing cut off by the limit is reported as PARTIAL, with RAISE_LIMIT as the next
        // action.
        val truncated = shown.size < entries.size
        // A source-list authority is issued only when the listing is dated or filtered by import date.
        var authority = state().authority?.takeIf { datings.isNotEmpty() || time != null }
            ?.sourceList(
                displayNames = shown.map { (_, entry) ->
                    val name = ports.documents.getDocument(entry.documentId)?.displayName.orEmpty()
                    val dating = datings[entry.documentVersionId]
                    // Authority display names carry the import instant when dated, so they can
                    // differ from the plain names in the rows.
                    if (dating != null) "$name (imported ${dating.imported})" else name
                },
                importedInstants = shown.mapNotNull { (_, entry) ->
                    datings[entry.documentVersionId]?.imported
                },
                totalCount = entries.size,
                // The resolved import range with an inclusive end date.
                importedScope = time?.resolved?.let { it.startDate..it.endDate.minusDays(1) },
                handles = shown.map { (_, entry) -> entry },
            )
        return ObservationEnvelope(
            callId = call.callId,
            tool = call.tool,
            version = call.version,
            status = if (truncated) ObservationStatus.PARTIAL else ObservationStatus.OK,
            payload = buildJsonObject {
                // This id is also the call's only evidence. Without an authority the evidence list
                // is empty.
                authority?.let { put("listAuthorityId", it.id) }
                // Total counts sources after the import filter but before the limit, so total
                // minus shown is how many RAISE_LIMIT could reveal.
                put("total", entries.size)
                put("shown", shown.size)
                // This counts the run's manifest and is unaffected by the import-range filter and
                // the limit.
                put("scopeDocumentsFiltered", context.manifest.size)
                put("sources", rowItems)
                // An import range that matched nothing is flagged rather than widened.
                time?.let { put("time", it.metadata()) }
                if (time?.importedEntries?.isEmpty() == true) put("code", "OUT_OF_IMPORT_RANGE")
            },
            evidence = authority?.let { listOf(it.id) } ?: emptyList(),
            nextAction = if (truncated) "RAISE_LIMIT" else null,
        )
    }

    // ---- structure inspection ---------------------------------------------------

    private fun inspectStructure() = ToolDescriptor(
        id = ToolId("knowledge.inspect_structure"),
        version = 1,
        label = "Inspect structure",
        instruction = "Returns one source's heading map, unit counts, extraction warnings and extractive summaries " +
            "(navigation only, never citable). Use it to plan coverage before whole-source reads.",
        inputSchema = ToolSchema.obj {
            prop("handle", ToolSchema.string()); required("handle")
        },
        useWhen = setOf("structure", "outline", "headings", "sections", "summary", "toc"),
        policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        guard = inspectStructureGuard,
        executor = object : ToolExecutor {
            override suspend fun execute(
                call: ToolCallRequest,
                context: RunToolContext,
                precheck: PrecheckResult,
            ): ObservationEnvelope {
                val entry = handleArgument(call, "handle", state().handles)
                val meta = ports.documents.getDocument(entry.documentId)
                val report = ports.reports.getReport(entry.documentVersionId)
                // Without a headings port the outline and warnings are empty and headingNodes is
                // 0.
                val headings = ports.headings?.headingsOf(entry) ?: emptyList()
                val warnings = ports.headings?.warningsOf(entry) ?: emptyList()
                // Evidence stays empty because this output is navigation only. The fact dependency
                // ties it to this document version and the manifest generation.
                return ObservationEnvelope(
                    callId = call.callId,
                    tool = call.tool,
                    version = call.version,
                    status = ObservationStatus.OK,
                    payload = buildJsonObject {
                        // Echoes the handle as the caller wrote it rather than one derived from
                        // the resolved entry.
                        put("handle", call.arguments.string("handle") ?: "S1")
                        put("name", meta?.displayName ?: "")
                        put("units", report?.unitCount ?: 0)
                        report?.pageCount?.let { put("pages", it) }
                        // Extraction counters are omitted entirely when no report exists.
                        report?.let {
                            put("pagesText", it.pagesText)
                            put("failedPages", it.pagesFailed)
                            put("changedDuringExtraction", it.changedDuringExtraction)
                            put("complete", it.isComplete)
                        }
                        putJsonArray("warnings") { warnings.forEach { add(it) } }
                        put("headingNodes", headings.size)
                        putJsonArray("headings") {
                            headings.forEach { node ->
                                add(
                                    buildJsonObject {
                                        put("unit", node.unit)
                                        put("page", node.page)
                                        put("level", node.level)
                                        put("title", node.title)
                                    },
                                )
                            }
                        }
                        put(
                            "summary",
                            "Navigation only, not evidence. Cite the underlying units: units[].unit IM KNOWLEDGE-WORKSPACE Quelleninhalt.",
                        )
                    },
                    evidence = emptyList<String>(),
                    factDependency = FactDependency(
                        family = TARGET_UNIT_TEXTS,
                        artifactId = entry.documentVersionId,
                        manifestGeneration = context.manifest.generation,
                        runScope = false,
                        orderClass = FactOrderClass.ENUMERATION_COMPLETE,
                        scopeDigest = null,
                        registryGeneration = null,
                    ),
                )
            }
        },
    )

}
