package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.domain.knowledge.SummaryLevel
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {
    private companion object

    // Inspect-structure tool: checks the source handle, reads the document's sections,
    // paragraphs and summaries, and assembles the observation returned to the caller.
    internal suspend fun inspectExecute(call: ToolCallRequest): ObservationEnvelope {
        val handles = state().handles
        // An unknown source handle fails with NOT_FOUND before the guard runs.
        val entry = handles.source(call.arguments.requireString("source"))
            ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
        // When maxSections is absent it defaults to 120. Zero lists no sections, and the result is
        // PARTIAL whenever the document has any.
        val maxSections = call.arguments.int("maxSections") ?: 120
        val authoritativeFor =
            listOf<MaterializationCapability>(MaterializationCapability.RAW_STRUCTURE)
        return ports.guard.guarded(
            listOf(entry.documentVersionId),
            authoritativeFor,
        ) {
            // If the revision check returns an observation, it is returned from inside the guard
            // as the result, and no units, reports or summaries are read.
            revisionCheck(call, entry)?.let { return@guarded it }
            val units = ports.units.getUnits(entry.documentVersionId)
            // Sorting by ordinal before the cut keeps the listed outline in document order.
            val sections = units.filter { it.unitType == UnitType.SECTION }.sortedBy { it.ordinal }
            val paragraphCount = units.count { it.unitType == UnitType.PARAGRAPH }
            val parseReport = ports.reports.getReport(entry.documentVersionId)
            val summaries = ports.summaries.getSummariesForVersion(entry.documentVersionId)
            val summaryBySection = summaries.filter { it.level == SummaryLevel.SECTION }.associateBy { it.unitId }
            // Only the first maxSections sections in ordinal order are listed. For example, 150
            // sections with the default 120 give 120 shown and a PARTIAL status.
            val shown = sections.take(maxSections)
            val outline = buildJsonArray {
                shown.forEach { section ->
                    add(
                        buildJsonObject {
                            put("handle", handles.unitHandle(section.id, entry.documentVersionId))
                            // A section without a level is reported as level 1.
                            put("level", section.level ?: 1)
                            put("title", section.text)
                            section.pageNumber?.let { put("page", it) }
                            put("paragraphs", ports.units.countParagraphsUnderSection(section.id))
                        },
                    )
                }
            }
            // Section summaries are added only for listed sections, then document-level summaries
            // follow with a null handle.
            val content = buildList {
                shown.forEach { section ->
                    summaryBySection[section.id]?.let { summary ->
                        add(
                            ContentBlock(
                                "summary",
                                handles.unitHandle(section.id, entry.documentVersionId),
                                summary.text,
                            ),
                        )
                    }
                }
                summaries.filter { it.level == SummaryLevel.DOCUMENT }.forEach {
                    add(ContentBlock("summary", null, it.text))
                }
            }
            val truncated = shown.size < sections.size
            // Without a run authority the observation carries no coverage.
            val coverage = state().authority?.let { authority ->
                val key = authority.denominator(entry) { units }
                authority.coverageSnapshot(key, entry, "knowledge.inspect_structure.v1")
            }
            val status = if (truncated) ObservationStatus.PARTIAL else ObservationStatus.OK
            ObservationEnvelope(
                callId = call.callId,
                tool = call.tool,
                version = call.version,
                status = status,
                payload = buildJsonObject {
                    put("source", handles.handleOf(entry.documentVersionId))
                    // This counts every section, so a caller can compare it with sectionsShown to
                    // see how much was cut.
                    put("sections", sections.size)
                    put("sectionsShown", shown.size)
                    put("paragraphs", paragraphCount)
                    parseReport?.pageCount?.let { put("pages", it) }
                    put("outline", outline)
                    putJsonArray("warnings") {
                        (parseReport?.warnings ?: emptyList()).forEach { add(JsonPrimitive(it.kind.name)) }
                    }
                    put("summariesAreNavigationOnly", true)
                    coverage?.let { (item, snapshot) ->
                        put("coverage", snapshot.modelView())
                        put("coverageAuthorityId", item.id)
                    }
                },
                content = content,
                authorityIds = listOfNotNull(coverage?.first?.id),
                warnings = (parseReport?.warnings ?: emptyList()).map { it.kind.name }.distinct(),
                truncation = if (truncated) {
                    "RAISE_MAX_SECTIONS"
                } else {
                    null
                },
            )
        }
    }

}
