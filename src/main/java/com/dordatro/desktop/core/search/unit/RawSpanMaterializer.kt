package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

/**
 * Re-derives a hit's raw passages as [RawSpan]s against the stored units,
 * or declares the hit navigation-only.
 *
 * A revision change, missing units or an alignment failure degrades to
 * [RawSpans.NavigationOnly]. The matcher is whitespace-insensitive.
 */
class RawSpanMaterializer(
    private val versions: VersionLookup,
    private val units: UnitRepository,
) {
    suspend fun materialize(source: SpanSource, sourceRevisionId: String): RawSpans {
        val version = versions.getVersion(source.versionId())
        // A missing version compares as null and also counts as a revision change. No unit ids are
        // returned, since the stored units may not match the hit's revision.
        if (version?.sourceRevisionId != sourceRevisionId) {
            return RawSpans.NavigationOnly(
                reason = MaterializationFailure.REVISION_CHANGED,
                unitIds = emptyList(),
            )
        }
        return when (source) {
            is SpanSource.Summary ->
                // A summary has no passage of its own to highlight; only point at its source units.
                RawSpans.NavigationOnly(MaterializationFailure.SUMMARY, source.sourceUnitIds)
            is SpanSource.Chunk -> materializeChunk(source)
        }
    }

    private fun SpanSource.versionId() = when (this) {
        is SpanSource.Chunk -> versionId
        is SpanSource.Summary -> versionId
    }

    private suspend fun materializeChunk(chunk: SpanSource.Chunk): RawSpans {
        // Only one chunk is looked up. A chunk absent from the result is treated like one with no
        // linked units.
        val linked = units.getUnitIdsForChunks(listOf(chunk.chunkId))[chunk.chunkId].orEmpty()
        if (linked.isEmpty()) {
            return RawSpans.NavigationOnly(MaterializationFailure.NO_UNITS, emptyList())
        }
        val byId = units.getUnits(linked).associateBy { it.id }
        // Every linked unit must still be stored; a missing one is treated as having no units.
        val ordered = linked.mapNotNull(byId::get)
        if (ordered.size != linked.size) {
            return RawSpans.NavigationOnly(MaterializationFailure.NO_UNITS, linked)
        }
        return when (val aligned = align(chunk.text, ordered)) {
            is Alignment.Spans -> RawSpans.Materialized(aligned.spans)
            is Alignment.Failed -> RawSpans.NavigationOnly(aligned.reason, linked)
        }
    }

    /**
     * Result of splitting a chunk's text on [BLOCK_SEPARATOR] into one passage per
     * unit, in member order, and locating each passage in its unit's text. A count
     * mismatch or a non-unique passage fails rather than guess.
     */
    private sealed interface Alignment {
        data class Spans(val spans: List<RawSpan>) : Alignment
        data class Failed(val reason: MaterializationFailure) : Alignment
    }

    private fun align(chunkText: String, ordered: List<AddressableUnit>): Alignment {
        // Empty pieces are kept, so a leading or trailing separator adds a passage and the count
        // check fails.
        val passages = chunkText.split(BLOCK_SEPARATOR)
        if (passages.size != ordered.size) {
            return Alignment.Failed(MaterializationFailure.NOT_FOUND)
        }
        val spans = ArrayList<RawSpan>(passages.size)
        for ((passage, unit) in passages.zip(ordered)) {
            val matches = WhitespaceInsensitiveMatcher.find(unit.text, passage)
            when (matches.size) {
                // One unaligned passage fails the whole chunk, so no partial span list is ever
                // returned.
                0 -> return Alignment.Failed(MaterializationFailure.NOT_FOUND)
                // The match range is inclusive and the span end exclusive, so a match of 4..9
                // gives start 4 and end 10. The text comes from the unit, keeping its own
                // whitespace.
                1 -> spans += RawSpan(unit.id, matches.single().first, matches.single().last + 1,
                    unit.text.substring(matches.single()))
                else -> return Alignment.Failed(MaterializationFailure.NOT_UNIQUE)
            }
        }
        return Alignment.Spans(spans)
    }

    private companion object {
        /** Separator between unit passages in a chunk's text; [align] splits on it. */
        const val BLOCK_SEPARATOR = "\n\n"
    }
}
