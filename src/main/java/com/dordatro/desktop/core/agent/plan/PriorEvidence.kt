package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.ObservationRenderer
import com.dordatro.desktop.core.agent.SeedBlock
import com.dordatro.desktop.core.agent.ledger.EvidenceLedger
import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.knowledge.EvidenceSpan
import com.dordatro.desktop.core.agent.tools.knowledge.PassageDater
import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.chat.AnchorCheck
import com.dordatro.desktop.core.chat.AnchorFailure
import com.dordatro.desktop.core.chat.CitationAnchorVerifier
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Re-reads the exact evidence behind a chat answer from the manifest alone, verifying every cited
 * anchor against the live source before anything is seeded.
 *
 * A prior turn contributes its **cited evidence**, re-read from sources still in scope — never the
 * prior answer's text, which is not evidence for the new run.
 */
class PriorEvidence(
  private val verifier: CitationAnchorVerifier,
  private val guard: MaterializationGuard,
  // Optional: when present, a verified load is enriched with the datings of the cited versions.
  private val dater: PassageDater? = null,
) {
  /**
   * Every citation re-read against its live anchor inside a materialization guard. One failed
   * anchor makes the whole load Unusable.
   */
  suspend fun load(turn: PriorTurn, manifest: SourceManifest): PriorEvidenceLoad {
    precondition(turn, manifest)?.let { return PriorEvidenceLoad.Unusable(it) }
    val entries = manifest.entries.associateBy { it.documentVersionId }
    // Each version is guarded and dated once. For example, three citations over two versions give
    // two ids.
    val cited = turn.citations.map { it.source.documentVersionId }.distinct()
    val loaded = try {
      guard.guarded(cited, listOf(MaterializationCapability.RAW_STRUCTURE)) {
        reread(turn, entries)
      }
    } catch (e: MaterializationChangedException) {
      // The cited sources changed during the guarded re-read.
      PriorEvidenceLoad.Unusable(PriorEvidenceFailure.MATERIALIZATION_CHANGED)
    }
    // Dating is read after the guarded frame, and only for a verified load.
    return dater?.let { it -> if (loaded is PriorEvidenceLoad.Verified) loaded.copy(datings = it.of(cited)) else loaded } ?: loaded
  }

  private fun precondition(turn: PriorTurn, manifest: SourceManifest): PriorEvidenceFailure? {
    // A completed turn with no assistant message also counts as not completed.
    if (turn.status != ChatTurnStatus.COMPLETED || turn.assistant == null) return PriorEvidenceFailure.NOT_COMPLETED
    if (turn.citations.isEmpty()) return PriorEvidenceFailure.NO_CITATIONS
    if (turn.citations.any { it.anchors.isEmpty() }) return PriorEvidenceFailure.UNANCHORED
    if (
      turn.citations.any {
        it.source.documentVersionId !in manifest.entries.map { entry -> entry.documentVersionId }.toSet()
      }
    ) return PriorEvidenceFailure.OUT_OF_SCOPE
    return null
  }

  private suspend fun reread(
    turn: PriorTurn,
    entries: Map<DocumentVersionId, SourceManifestEntry>,
  ): PriorEvidenceLoad {
    val spans = ArrayList<PriorSpan>()
    // Every citation first, anchor by anchor, before anything is admitted: a single moved fact
    // abandons the WHOLE carry, so we must not leave half-admitted spans behind.
    for (citation in turn.citations) {
      // getValue cannot miss, because precondition already rejected any citation whose version is
      // absent from the manifest.
      val entry = entries.getValue(citation.source.documentVersionId)
      // Every anchor must sit on the manifest entry's current revision before the verifier is
      // asked. One stale anchor skips verification and fails the citation as REVISION_MOVED.
      val checks = if (citation.anchors.all { it.sourceRevisionId == entry.sourceRevisionId }) {
        verifier.verify(citation)
      } else {
        listOf(AnchorCheck.Failed(AnchorFailure.REVISION_MOVED))
      }
      val failure = checks.filterIsInstance<AnchorCheck.Failed>().firstOrNull()
      // The first failed check decides the reported reason. Returning here drops the local spans,
      // so nothing from a failed carry reaches the caller.
      if (failure != null) return PriorEvidenceLoad.Unusable(toFailure(failure.reason))
      // Anchors and Exact checks are paired by position, so this relies on the verifier returning
      // one check per anchor in anchor order; zip stops at the shorter list.
      citation.anchors.zip(checks.filterIsInstance<AnchorCheck.Exact>()).mapTo(spans) { (anchor, exact) ->
        PriorSpan(previousLabel = citation.sourceLabel, entry = entry, span = toSpan(anchor, entry, exact.text))
      }
    }
    return PriorEvidenceLoad.Verified(spans)
  }

  private fun toSpan(
    anchor: CitationAnchor,
    entry: SourceManifestEntry,
    text: String,
  ): EvidenceSpan = EvidenceSpan(
    versionId = entry.documentVersionId,
    sourceRevisionId = entry.sourceRevisionId,
    unitId = anchor.unitId,
    charStart = anchor.charStart,
    charEnd = anchor.charEnd,
    exactText = text,
    locator = null,
  )

  /**
   * This when is exhaustive, so a new AnchorFailure value must be mapped here before the code
   * compiles.
   */
  private fun toFailure(failure: AnchorFailure): PriorEvidenceFailure = when (failure) {
    AnchorFailure.REVISION_MOVED -> PriorEvidenceFailure.REVISION_MOVED
    AnchorFailure.UNIT_MISSING -> PriorEvidenceFailure.UNIT_MISSING
    AnchorFailure.OFFSETS -> PriorEvidenceFailure.OFFSETS
    AnchorFailure.HASH -> PriorEvidenceFailure.HASH
  }

  companion object {
    /** The synthetic call the observation is rendered under. */
    const val CALL_ID = "prior"

    const val NOTE = "Exact passages re-read from the sources your previous answer cited and checked unchanged. They are evidence for this request under the labels shown here; previousLabels maps each citation label of the previous answer to them. The previous answer itself is not evidence."

    private const val PASSAGE_KIND = "passage"

    /** The tool id the carried observation is reported under. */
    private const val SEARCH_TOOL = "knowledge.search"

    /**
     * Render the load as a seeded observation for a NEW run, admitting each span through the shared
     * ledger.
     *
     * The map is built from the ADMITTED labels, so a citation never points at a passage the
     * observation does not show. An empty render is a `null`.
     */
    fun block(
      verified: PriorEvidenceLoad.Verified,
      ledger: EvidenceLedger,
      handles: RunHandles,
      maxSpans: Int,
      maxBytes: Int,
    ): SeedBlock? {
      val labelsByPrevious = LinkedHashMap<String, MutableSet<String>>()
      val blocks = LinkedHashMap<String, ContentBlock>()
      for (prior in verified.spans) {
        // Every span is admitted to the ledger before the span and byte caps apply, so a span cut
        // below still holds its ledger label.
        val label = ledger.admit(prior.span)
        // One previous label can map to several new labels, kept in first-seen order.
        labelsByPrevious.getOrPut(prior.previousLabel) { LinkedHashSet() } += label
        // The ledger can return the same label for repeated spans; each label becomes one block,
        // built from its first span.
        blocks.getOrPut(label) {
          // Each label is shown once, with the dating of its document version if there is one.
          ContentBlock(
            kind = PASSAGE_KIND,
            handle = handles.unitHandle(prior.span.unitId, prior.span.versionId),
            text = prior.span.exactText,
            label = label,
            spans = ledger.occurrences(label),
            dating = verified.datings.get(prior.span.versionId),
          )
        }
      }
      val kept = blocks.values.take(maxSpans)
      // Capping may drop content blocks to fit maxBytes. Labels are then cut to the kept content
      // count, which assumes admittedLabels follows content order.
      val observation = ObservationEnvelope.capped(
        ObservationEnvelope(
          callId = CALL_ID,
          tool = ToolId(SEARCH_TOOL),
          version = 1,
          status = ObservationStatus.OK,
          metadata = JsonObject(emptyMap()),
          content = kept,
          admittedLabels = kept.mapNotNull { it.label },
        ),
        maxBytes,
      ).let { it.copy(admittedLabels = it.admittedLabels.take(it.content.size)) }
      // Returns null when no spans are allowed, or when the byte cap left no content.
      if (maxSpans < 1 || observation.content.isEmpty()) return null
      // A citation survives only if its span did: the map must never name a label that is not
      // in the observation.
      val admitted = observation.admittedLabels.toSet()
      // Labels cut by a cap are filtered out, and a previous label left with none is dropped
      // entirely.
      val rendered = ObservationRenderer.renderPriorEvidence(
        envelope = observation,
        note = NOTE,
        previousLabels = JsonObject(
          labelsByPrevious
            .mapValues { (_, labels) -> JsonArray(labels.filter { it in admitted }.map { JsonPrimitive(it) }) }
            .filterValues { it.isNotEmpty() },
        ),
      )
      // truncated is true when either cap removed a block. bytes is the UTF-8 size of the rendered
      // text.
      return SeedBlock(
        text = rendered,
        labels = observation.admittedLabels,
        bytes = rendered.encodeToByteArray().size,
        truncated = observation.content.size < blocks.size,
      )
    }
  }
}
