package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.WorkingFindings
import com.dordatro.desktop.core.agent.tools.ObservationStatus

/**
 * Deterministic context compactor.
 *
 * A pure function of the hot record set, the finding ledger the run has built
 * so far, the turn number and the envelope metadata. It applies its rules in
 * order, cheapest byte win first, while the active set exceeds the trigger
 * threshold, and reads nothing but the records, the ledger and the envelopes.
 *
 * Rules 1–3 only *re-render* an observation from its envelope.
 */
class Compactor(
    private val findings: WorkingFindings,
    private val activeCapBytes: Int,
    private val triggerPercent: Int,
) {
    /** The active-set bytes that trigger compaction. */
    private val triggerBytes: Long get() = activeCapBytes.toLong() * triggerPercent / PERCENT

    /** Sum of the UTF-8 sizes of the records' rendered content. */
    fun activeBytes(records: Collection<ObservationRecord>): Long =
        records.sumOf { it.content.utf8().toLong() }

    /**
     * Compacts `records`. Rule 1 always runs; rules 2–3 run while the trigger
     * threshold is exceeded, unless [lightSteps] is set without [force].
     * [force] runs rules 2–3 even when the trigger threshold already holds,
     * and the result tells the caller whether to trim the oldest non-system
     * messages of the API conversation.
     */
    fun compact(
        records: List<ObservationRecord>,
        nextTurn: Int,
        force: Boolean,
        lightSteps: Boolean = false,
    ): CompactionResult {
        // Keyed by callId in input order; a repeated callId keeps its first position but takes the
        // later record.
        val working = LinkedHashMap<String, ObservationRecord>()
        records.forEach { working[it.callId] = it }
        val before = activeBytes(working.values)
        // Without force, lightSteps limits compaction to rule 1.
        val shrink = force || !lightSteps
        dropSpentRawReads(working, nextTurn)
        // Re-measured after each rule, so a later rule runs only if earlier rules left the set
        // over the threshold; force makes this always true.
        val over = { force || activeBytes(working.values) > triggerBytes }
        if (shrink && over()) {
            dropMaterializedNavigation(working, nextTurn)
        }
        if (shrink && over()) {
            reduceOldSearches(working, nextTurn)
        }
        // Always true under force, so forced compaction always asks the caller to trim history.
        val trimHistory = force || activeBytes(working.values) > triggerBytes
        // Each result is compared with the first input record carrying that callId.
        val changed = working.filter { (id, record) ->
            records.first { it.callId == id }.content != record.content
        }
        return CompactionResult(
            changed,
            freedBytes = before - activeBytes(working.values),
            trimHistory = trimHistory,
        )
    }

    /**
     * Rule 1 — replace raw reads whose admitted labels (or all of whose
     * handles) are already recorded in the finding ledger with a compact render.
     */
    private fun dropSpentRawReads(working: MutableMap<String, ObservationRecord>, nextTurn: Int) {
        val ledgerLabels = findings.all.flatMapTo(HashSet()) { it.labels }
        val ledgerHandles = findings.all.flatMapTo(HashSet()) { it.units }
        // Replacing the value of an existing key is not a structural change, so writing back into
        // the map while iterating it does not throw.
        for ((callId, record) in working) {
            val envelope = record.envelope
            // With nextTurn 10 and a window of 2, only records from turn 8 or earlier qualify.
            if (!record.compactable(nextTurn, recentWindow = 2)) continue
            if (envelope.tool.value !in RAW_READ_TOOLS) continue
            // A record already at or past this level is never rendered again, so repeated runs are
            // stable.
            if (record.level.rank >= CompactionLevel.RAW_DROPPED.rank) continue
            // An empty label set would pass containsAll trivially and drop every read, so such
            // records are left alone.
            if (envelope.admittedLabels.isEmpty()) continue

            val handles = envelope.content.mapNotNull { it.handle }.toSet()
            // Handles count only when some exist, because containsAll on an empty set is always
            // true.
            val recordedInLedger = ledgerLabels.containsAll(envelope.admittedLabels) ||
                (handles.isNotEmpty() && ledgerHandles.containsAll(handles))
            if (!recordedInLedger) continue

            working[callId] = record.copy(
                content = ObservationRenderer.renderCompact(envelope, unitsCovered = handles.size),
                level = CompactionLevel.RAW_DROPPED,
            )
        }
    }

    /**
     * Rule 2 — drop navigation whose target was materialized as a passage;
     * the dropped blocks are counted in the envelope's omitted blocks.
     */
    private fun dropMaterializedNavigation(working: MutableMap<String, ObservationRecord>, nextTurn: Int) {
        // Passages from every record count, including recent or non-compactable ones, so
        // navigation can be dropped even when its passage stays in full.
        val materialized = working.values
            .flatMap { record ->
                record.envelope.content.filter { it.kind == PASSAGE }.mapNotNull { it.handle }
            }
            .toSet()
        for ((callId, record) in working) {
            if (!record.compactable(nextTurn, recentWindow = 2)) continue
            if (record.level.rank >= CompactionLevel.NAVIGATION_DROPPED.rank) continue
            val envelope = record.envelope
            val kept = envelope.content.filterNot {
                it.kind in NAVIGATION_KINDS && it.handle in materialized
            }
            // Records with no matching navigation block are kept unchanged.
            if (kept.size == envelope.content.size) continue

            // Dropping 2 of 5 blocks adds 2 to the omitted count.
            val omitted = envelope.content.size - kept.size
            val reduced = envelope.copy(
                content = kept,
                omittedBlocks = envelope.omittedBlocks + omitted,
            )
            working[callId] = record.copy(
                envelope = reduced,
                content = ObservationRenderer.render(reduced, compacted = true),
                level = CompactionLevel.NAVIGATION_DROPPED,
            )
        }
    }

    /**
     * Rule 3 — reduce old search results to metadata. Entered only after
     * rule 2, while the trigger still fails or compaction is forced.
     */
    private fun reduceOldSearches(working: MutableMap<String, ObservationRecord>, nextTurn: Int) {
        for ((callId, record) in working) {
            // A wider window than rules 1–2: with nextTurn 10, only turn 7 or earlier.
            if (!record.compactable(nextTurn, recentWindow = 3)) continue
            if (record.envelope.tool.value != SEARCH_TOOL) continue
            if (record.level.rank >= CompactionLevel.METADATA_ONLY.rank) continue
            working[callId] = record.copy(
                content = ObservationRenderer.renderMetadataOnly(record.envelope),
                level = CompactionLevel.METADATA_ONLY,
            )
        }
    }

    private fun ObservationRecord.compactable(nextTurn: Int, recentWindow: Int): Boolean {
        val okStatus = envelope.status == ObservationStatus.OK ||
            envelope.status == ObservationStatus.PARTIAL
        return turn <= nextTurn - recentWindow &&
            okStatus &&
            // An authority-bearing result is never rewritten,
            envelope.productAuthorityIds.isEmpty() && envelope.runAuthorityIds.isEmpty() &&
            // and neither is a call to the agent's own control tools.
            envelope.tool.namespace != CONTROL_NAMESPACE
    }

    /**
     * Counts bytes, not chars: "é" is 2 bytes.
     */
    private fun String.utf8(): Int = encodeToByteArray().size

    companion object {
        val RAW_READ_TOOLS = setOf("knowledge.read_source", "knowledge.expand_evidence")
        const val SEARCH_TOOL = "knowledge.search"
        const val PASSAGE = "passage"
        val NAVIGATION_KINDS = setOf("navigation", "summary")
        // Namespace of the agent's own control tools, whose results are never compacted.
        private const val CONTROL_NAMESPACE = "agent"
        private const val PERCENT = 100
    }
}
