package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentBlock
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
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

public class KnowledgeTools(
  private val ports: KnowledgeToolPorts,
  private val state: () -> KnowledgeRunState
) {
  private companion object

  private fun expandEvidence(): ToolDescriptor {
    return ToolDescriptor(
      id = ToolId(value = "knowledge.expand_evidence"),
      version = 1,
      displayName = "Expand evidence",
      purpose = "Reads the exact units just before and after an admitted evidence label to understand a passage in context, without a new search.",
      inputSchema = ToolSchema.obj { expandEvidenceSchema(this) },
      tags = setOf(*arrayOf("context", "expand", "surrounding", "before", "after")),
      policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
      validator = expandEvidenceValidator,
      executor = ToolExecutor { call, context -> expandExecute(call, context) }
    )
  }

  internal suspend fun expandExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
    val runState = state()
    val label = call.arguments.requireString("label")
    val span = runState.evidence.span(label) ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
    // Only sources present in this run's manifest may be expanded; a label pointing anywhere else
    // is denied.
    val entry = context.manifest.entries.firstOrNull { it.documentVersionId == span.versionId }
        ?: return ObservationEnvelope.error(call, "NO_SOURCE_SCOPE", ObservationStatus.DENIED)
    // An absent count defaults to one unit, and zero skips the fetch on that side.
    val before = call.arguments.int("before") ?: 1
    val after = call.arguments.int("after") ?: 1
    return ports.guard.guarded(listOf(entry.documentVersionId), listOf(MaterializationCapability.RAW_STRUCTURE)) {
      // The revision check runs inside the guard, so a changed source ends the call before any
      // unit is read.
      revisionCheck(call, entry)?.let { return@guarded it }
      val anchor = ports.units.getUnit(span.unitId)
          ?: return@guarded ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
      val preceding = if (before == 0) {
        emptyList()
      } else {
        // Starting one below the wanted range and taking before + 1 units means the anchor may be
        // among those returned, which the filter then drops. For example, anchor 10 with before 2
        // asks after 7 for three units, and keeping sequences under 10 leaves 8 and 9.
        ports.units.getParagraphsAfterSequence(entry.documentVersionId, anchor.sequence - before - 1, before + 1)
            .filter { it.sequence < anchor.sequence }
      }
      val following = if (after == 0) emptyList() else ports.units.getParagraphsAfterSequence(entry.documentVersionId, anchor.sequence, after)
      // The anchor goes through the same filter, so a blank or non-paragraph anchor is left out of
      // the result.
      val units = (preceding + anchor + following).filter { it.unitType == UnitType.PARAGRAPH && it.text.isNotBlank() }
      // Each kept unit is admitted whole, and labels stay index-aligned with units so the block
      // builder below can read labels[index].
      val labels = units.map { admitWhole(runState, entry, it) }
      val obj = buildJsonObject {
        put("source", runState.handles.handleOf(entry.documentVersionId))
        put("anchor", label)
        put("before", preceding.size)
        put("after", following.size)
      }
      val blocks = dated(entry, units.mapIndexed { index, unit ->
        ContentBlock(
          type = "passage",
          handle = runState.handles.unitHandle(unit.id, entry.documentVersionId),
          text = unit.text,
          evidenceLabel = labels[index],
          evidenceOccurrenceCount = runState.evidence.occurrences(labels[index])
        )
      })
      // The same label can come back more than once, so the label list is reported without
      // duplicates.
      ObservationEnvelope(call.callId, call.tool, call.version, ObservationStatus.OK, obj, blocks, evidenceLabels = labels.distinct())
    }
  }

  /** Admits the whole text of a unit as evidence and returns its label. */
  private fun admitWhole(runState: KnowledgeRunState, entry: SourceManifestEntry, unit: AddressableUnit): String {
    val span = EvidenceSpan(entry.documentVersionId, entry.sourceRevisionId, unit.id, 0, unit.text.length, unit.text, null)
    return runState.evidence.admit(span)
  }

  private suspend fun revisionCheck(call: ToolCallRequest, entry: SourceManifestEntry): ObservationEnvelope? {
    val version = ports.versions.getVersion(entry.documentVersionId)
        ?: return ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
    // The stored version no longer matches the revision recorded in the manifest, so its units are
    // not served.
    return if (version.sourceRevisionId != entry.sourceRevisionId) {
      ObservationEnvelope.error(call, "SOURCE_REVISION_CHANGED", ObservationStatus.UNAVAILABLE)
    } else {
      null
    }
  }
}
