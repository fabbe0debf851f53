package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadPage
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
) {
    private suspend fun pageEnvelope(
        call: ToolCallRequest,
        context: RunToolContext,
        entry: SourceManifestEntry,
        page: ReadPage,
        runState: KnowledgeRunState,
        counted: Int = Int.MAX_VALUE,
        join: Boolean = false,
    ): ObservationEnvelope {
        val handles = runState.handles
        val evidenceIds = mutableListOf<String>()
        val blocks = page.exactTexts.map { exact ->
            val label = runState.evidence.admit(
                EvidenceSpan(
                    entry.documentVersionId, entry.sourceRevisionId, exact.unitId,
                    exact.charStart, exact.charEnd, exact.text, null,
                ),
            )
            evidenceIds += label
            ContentBlock(
                kind = "passage",
                citationRef = handles.unitHandle(exact.unitId, entry.documentVersionId),
                text = exact.text,
                evidenceId = label,
                occurrences = runState.evidence.occurrences(label),
            )
        }
        val datedBlocks = dated(entry, blocks)
        // Only the first block's dating is checked. When readDatingOnce is set and that dating is
        // non-null, it becomes the envelope's sourceDating and is removed from every block.
        // Otherwise each block keeps its own dating.
        val opening = datedBlocks.firstOrNull()?.dating?.takeIf { ports.readDatingOnce }
        val emitted = if (opening != null) {
            datedBlocks.map { it.copy(dating = null) }
        } else {
            datedBlocks
        }
        val nextCursor = page.nextCursor?.let { encodeCursor(context, entry, it, runState) }

        // A counted value of -1 records no coverage for this page.
        val gated = runState.authority?.takeIf { counted != -1 }?.let { authority ->
            val denominatorKey = authority.denominator(entry) {
                ports.units.getUnits(entry.documentVersionId)
            }
            // Only the first `counted` passages are claimed as coverage. The default Int.MAX_VALUE
            // claims every passage on the page.
            val sent = page.exactTexts.take(counted)
                .map { it.unitId to (it.charStart until it.charEnd) }
            // With join set, only the spans that runState.delivered returns are claimed, not every
            // span sent on this page.
            val claimed = if (join) runState.delivered(sent) else sent
            authority.observed(
                denominatorKey,
                authority.wholeUnits(page.units, claimed),
            )
            authority.coverageSnapshot(
                denominatorKey,
                entry,
                "knowledge.read_source.v1",
            )
        }

        val locatorRows = buildJsonArray {
            for (unit in page.units) {
                add(buildJsonObject {
                    put("unit", handles.unitHandle(unit.id, entry.documentVersionId))
                    unit.pageNumber?.let { put("page", it) }
                    // A unit is reported readable only if it is flagged readable and its text is
                    // not blank.
                    put("readable", unit.isReadable && unit.text.isNotBlank())
                    page.locators[unit.id]
                        ?.firstOrNull { it.locatorType == LocatorType.HEADING_PATH }
                        ?.let { put("heading", it.rawValue) }
                })
            }
        }
        // A page that is not exhausted is PARTIAL, and the caller can continue with
        // continuationCursor.
        val status = if (page.exhausted) ObservationStatus.OK else ObservationStatus.PARTIAL
        val coverageVisual = gated
        val payload = buildJsonObject {
            put("source", handles.handleOf(entry.documentVersionId))
            put("units", locatorRows)
            put("readableUnits", page.readableUnits)
            put("unreadableUnits", page.unreadableUnits)
            put("totalUnits", page.totalUnits)
            put("remainingUnits", page.remaining)
            put("exhausted", page.exhausted)
            // Coverage fields appear only when an authority exists and counted is not -1.
            coverageVisual?.let { (_, snapshot) ->
                put("coverage", snapshot.modelView())
                put("coverageAuthorityId", coverageVisual.first.id)
            }
        }
        return ObservationEnvelope(
            callId = call.callId,
            tool = call.tool,
            version = call.version,
            status = status,
            payload = payload,
            content = emitted,
            evidenceIds = evidenceIds.distinct(),
            coverageAuthorityIds = listOfNotNull(gated?.first?.id),
            parsingWarnings = page.warnings.map { "${it.kind.name}:${it.firstPage}-${it.lastPage}" },
            continuationCursor = nextCursor,
            sourceDating = opening,
        )
    }

    private fun ambiguous(
        call: ToolCallRequest,
        result: PinnedReadResult.NotUniquelyIdentified,
        handles: RunHandles,
    ): ObservationEnvelope = ObservationEnvelope(
        callId = call.callId,
        tool = call.tool,
        version = call.version,
        status = ObservationStatus.NOT_FOUND,
        payload = buildJsonObject {
            // An ambiguous read is reported as NOT_FOUND, listing the candidate unit handles so
            // the caller can pick one.
            put("code", "NOT_UNIQUELY_IDENTIFIED")
            putJsonArray("candidates") {
                result.candidates.forEach { candidate ->
                    add(handles.unitHandle(candidate.unitId, candidate.documentVersionId))
                }
            }
        },
    )

}
