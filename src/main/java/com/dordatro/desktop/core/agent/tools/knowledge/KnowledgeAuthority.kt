/*
 * Turns knowledge-search and source-listing outcomes into run-authority items minted on a ledger,
 * and keeps per-document coverage counts in a coverage ledger. denominator() builds a coverage
 * entry for a document version and revision, and observed() marks sequences in it as seen.
 * coverageSnapshot() then mints the ledger's snapshot of that entry. retrievalStatus(),
 * exhaustiveResult() and sourceList() each mint one item made of a JSON payload, a readable view
 * string, a creator tag and dependencies. Every item is stamped with the same epoch and manifest
 * hash given at construction.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.ledger.AuthorityDependencies
import com.dordatro.desktop.core.agent.ledger.CoverageLedger
import com.dordatro.desktop.core.agent.ledger.CoverageSnapshot
import com.dordatro.desktop.core.agent.ledger.CoverageState
import com.dordatro.desktop.core.agent.ledger.DenominatorKey
import com.dordatro.desktop.core.agent.ledger.RunAuthorityItem
import com.dordatro.desktop.core.agent.ledger.RunAuthorityKind
import com.dordatro.desktop.core.agent.ledger.RunAuthorityLedger
import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.UnitType
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Binds knowledge evidence to the run ledgers: the document-version denominator, coverage snapshots,
 * and the run-authority facts minted for retrieval and source listing.
 */
class KnowledgeAuthority(
    private val ledger: RunAuthorityLedger,
    private val coverage: CoverageLedger,
    private val epoch: Long,
    private val manifestHash: String,
) {
    /**
     * Ensure the version-whole denominator exists. It holds paragraphs and pages without a readable
     * view, ordered and de-duplicated by sequence; units without readable text are recorded as
     * UNREADABLE.
     */
    suspend fun denominator(
        entry: SourceManifestEntry,
        units: suspend () -> List<AddressableUnit>,
    ): DenominatorKey {
        val key =
            DenominatorKey(entry.documentVersionId, entry.sourceRevisionId, WHOLE)
        // An existing key returns at once, so the units supplier is not called and no unit states
        // are recorded again.
        if (key in coverage.keys) return key
        val all = units()
            .filter {
                // Pages count here only when they are not readable, so they take the place of
                // paragraphs the document cannot give.
                it.unitType == UnitType.PARAGRAPH || (it.unitType == UnitType.PAGE && !it.isReadable())
            }
            .sortedBy { it.sequence }
            .distinctBy { it.sequence }
        coverage.create(key, all.size, all.asSequence().map { it.sequence })
        // This catches every page that passed the filter, plus readable paragraphs with blank
        // text. For example, a paragraph at sequence 3 with whitespace-only text is recorded as
        // UNREADABLE.
        val unreadable = all.filterNot { readable(it) }
        coverage.record(key, unreadable.map { it.sequence }, CoverageState.UNREADABLE)
        return key
    }

    fun observed(key: DenominatorKey, sequences: Collection<Int>) {
        coverage.record(key, sequences, CoverageState.RAW_OBSERVED)
    }

    fun coverageSnapshot(
        key: DenominatorKey,
        entry: SourceManifestEntry,
        createdBy: String,
    ): Pair<RunAuthorityItem, CoverageSnapshot>? {
        // When the coverage ledger has no snapshot for the key, nothing is minted and the caller
        // gets null.
        val snapshot = coverage.snapshot(key) ?: return null
        val item = ledger.mint(
            RunAuthorityKind.COVERAGE_SNAPSHOT,
            snapshot.payload(),
            snapshot.modelView(),
            createdBy,
            dependencies(listOf(entry)),
        )
        return item to snapshot
    }

    /** The scoped admission fact: honest status words, never "no result exists". */
    fun retrievalStatus(
        query: String,
        intent: String,
        status: String,
        hitsInScope: Int,
        shown: Int,
        entries: Collection<SourceManifestEntry>,
    ): RunAuthorityItem {
        // Only the hash of the query goes into the payload, and that same hash is used as the
        // item's fingerprint.
        val queryHash = RunCursorCodec.sha256(query)
        val payload = buildJsonObject {
            put("queryHash", queryHash)
            put("intent", intent)
            put("status", status)
            put("hitsInScope", hitsInScope)
            put("shown", shown)
            // These two flags are fixed, whatever status is passed in.
            put("bounded", true)
            put("complete", false)
        }
        val view = "search status $status: $hitsInScope hits in scope, $shown shown; bounded search " +
            "(supports 'not found in this search', not absence from the sources)"
        return ledger.mint(
            RunAuthorityKind.RETRIEVAL_STATUS,
            payload,
            view,
            "knowledge.search.v1",
            dependencies(entries).copy(fingerprints = setOf(queryHash)),
        )
    }

    /**
     * Term enumeration: speaks the INDEX's unit model (one row per matching unit), never occurrences.
     */
    fun exhaustiveResult(
        query: String,
        count: Int,
        entries: Collection<SourceManifestEntry>,
    ): RunAuthorityItem {
        val queryHash = RunCursorCodec.sha256(query)
        val payload = buildJsonObject {
            put("queryHash", queryHash)
            put("count", count)
            put("sources", entries.size)
            put("exhausted", true)
        }
        val view = "exhaustive search: $count matching units across ${entries.size} sources; every " +
            "indexed matching unit was returned (a unit may contain the term more than once)"
        return ledger.mint(
            RunAuthorityKind.EXHAUSTIVE_RESULT,
            payload,
            view,
            "knowledge.search.v1",
            dependencies(entries).copy(fingerprints = setOf(queryHash)),
        )
    }

    fun sourceList(
        lines: List<String>,
        importDays: List<LocalDate>,
        total: Int,
        range: ClosedRange<LocalDate>?,
        entries: Collection<SourceManifestEntry>,
    ): RunAuthorityItem {
        // Each run of digits in each line becomes a number, and duplicates across lines are
        // dropped. For example, "Report 2021 v2" and "Memo 2" give [2021, 2]. Runs too long for a
        // Long are skipped by toLongOrNull.
        val namedNumbers = lines.flatMap { line -> DIGITS.findAll(line).mapNotNull { it.value.toLongOrNull() } }.distinct()
        val payload = buildJsonObject {
            put("total", total)
            put("listed", lines.size)
            if (range != null) {
                put("importedFrom", day(range.start))
                put("importedTo", day(range.endInclusive))
            }
            // Repeated import days are collapsed before they are written.
            put("imported", JsonArray(importDays.distinct().map { day(it) }))
            // Numbers that appear inside the listed source names.
            put("numbersInNames", JsonArray(namedNumbers.map { JsonPrimitive(it) }))
        }
        val view = buildString {
            append("source list: ").append(total).append(" sources")
            if (range != null) append(" imported ").append(range.start).append("..").append(range.endInclusive)
            // With total 10 and 3 lines, this adds " (3 shown)". Nothing is added when every
            // source is listed.
            if (lines.size < total) append(" (").append(lines.size).append(" shown)")
            if (lines.isNotEmpty()) append(": ").append(lines.joinToString("; "))
        }
        return ledger.mint(
            RunAuthorityKind.SOURCE_SCOPE_SNAPSHOT,
            payload,
            view,
            "knowledge.list_sources.v1",
            dependencies(entries),
        )
    }

    /**
     * Dates are written as year, month and day numbers rather than a formatted string.
     */
    private fun day(date: LocalDate) = buildJsonObject {
        put("year", date.year)
        put("month", date.monthValue)
        put("day", date.dayOfMonth)
    }

    /**
     * If two entries share a documentVersionId, associate keeps the later one's revision.
     */
    private fun dependencies(entries: Collection<SourceManifestEntry>) = AuthorityDependencies(
        epoch = epoch,
        manifestHash = manifestHash,
        sourceRevisions = entries.associate { it.documentVersionId to it.sourceRevisionId },
    )

    /**
     * Both conditions must hold, so a readable unit with blank text still counts as unreadable.
     */
    private fun readable(unit: AddressableUnit): Boolean =
        unit.isReadable() && unit.text.isNotBlank()

    /**
     * The sequences of readable paragraphs whose text is fully covered by the union of the matched
     * ranges over that unit.
     */
    fun wholeUnits(
        units: List<AddressableUnit>,
        exactTexts: List<Pair<String, IntRange>>,
    ): List<Int> {
        // Matched ranges are grouped by the unit id string, which is compared with unit.id.value
        // below.
        val byUnit = exactTexts.groupBy({ it.first }, { it.second })
        return units.filter { it.unitType == UnitType.PARAGRAPH && readable(it) }
            .mapNotNull { unit ->
                val ranges = byUnit[unit.id.value] ?: return@mapNotNull null
                // reached is the first character index not yet covered by any range seen so far.
                var reached = 0
                for (range in ranges.sortedBy { it.first }) {
                    // A range that starts past reached leaves a gap, so the unit is not fully
                    // covered. For example, with ranges 0..3 and 5..9, the second range starts at
                    // 5 while reached is 4.
                    if (range.first > reached) return@mapNotNull null
                    // IntRange.last is inclusive, hence the +1. Ranges 0..4 and 5..9 move reached
                    // to 5 and then 10.
                    reached = maxOf(reached, range.last + 1)
                }
                // For a 10-character text, a reached value of 10 or more marks the unit as whole.
                // Ranges may run past the text end.
                if (reached >= unit.text.length) unit.sequence else null
            }
    }

    companion object {
        /**
         * Matches runs of ASCII or other Unicode decimal digits.
         */
        private val DIGITS = Regex("\\d+")
        /**
         * Third component of the denominator key built in denominator().
         */
        const val WHOLE = "WHOLE"
    }
}
