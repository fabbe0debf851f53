/*
 * Turns ranked primary hits and their neighbouring chunks into numbered, citable context items
 * under an item cap and a character cap. buildRuns merges and dedups the chunks, groups them by
 * document version, splits them into runs of consecutive chunk indices, drops runs with no
 * primary, and sorts by best rank. assemble then admits runs in that order against the remaining
 * character budget, and assembleRun may cut the first run at a sentence or word boundary. Each
 * admitted run gets a label numbered from 1 and a source range resolved from the chunks that
 * actually contributed text.
 */
package com.dordatro.desktop.core.search.assemble

import com.dordatro.desktop.core.data.document.SearchChunk
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.SearchConfig

/**
 * Places retrieved chunks into reading order and enforces the context budget.
 *
 * Primary hits and their neighbours are joined into contiguous runs per source version,
 * runs are ordered by their best selection rank, and runs are admitted until the first
 * one that does not fit. Only the first run may be trimmed to fit.
 */
internal class ContextAssembler {

    fun assemble(
        primaries: List<PrimaryHit>,
        neighbors: List<SearchChunk>,
        config: SearchConfig,
    ): ContextPackage {
        val runs = buildRuns(primaries, neighbors)
        val admitted = ArrayList<AssembledRun>(config.maxContextItems)
        var used = 0
        for (run in runs) {
            // With maxContextItems of zero this breaks on the first pass, so the package comes
            // back empty.
            if (admitted.size == config.maxContextItems) break
            val remaining = config.maxContextCharacters - used
            // admitEmpty is true only while nothing has been admitted. A null result, including an
            // exhausted budget, ends admission.
            val assembled = if (remaining > 0) assembleRun(run, remaining, admitEmpty = admitted.isEmpty()) else null
            if (assembled == null) {
                // Stop at the first run that does not fit instead of skipping it.
                break
            }
            admitted.add(assembled)
            // Only run text is counted, so the blank-line joiners inside a run count but nothing
            // between items does.
            used += assembled.text.length
        }
        // Labels follow admission order, which is best-rank order, starting at 1.
        val items = admitted.mapIndexed { index, run ->
            val range = SourceRangeResolver.resolve(run.contributingChunks.map { it.chunk }, run.mediaType)
            ContextItem(
                label = CitationLabel(index + 1),
                text = run.text,
                source = CitationSource(
                    documentId = run.documentId,
                    documentVersionId = run.versionId,
                    documentDisplayName = run.displayName,
                    range = range,
                ),
                contributingChunkIds = run.contributingChunks.map { it.chunk.id },
                isPrimaryMatch = run.containsPrimary,
            )
        }
        // The total equals used, the sum of admitted text lengths.
        return ContextPackage(items, items.sumOf { it.text.length })
    }

    private fun buildRuns(primaries: List<PrimaryHit>, neighbors: List<SearchChunk>): List<Run> {
        val byId = LinkedHashMap<DocumentChunkId, SearchChunk>()
        // Primaries go in first and neighbours use putIfAbsent, so a chunk id appears once and
        // keeps its primary copy.
        primaries.forEach { hit -> byId[hit.chunk.chunk.id] = hit.chunk }
        neighbors.forEach { byId.putIfAbsent(it.chunk.id, it) }
        // Selection rank of each primary chunk; a run takes the best rank among its chunks.
        val rankByChunk = primaries.associate { it.chunk.chunk.id to it.selectionRank }

        val runs = byId.values
            .groupBy { it.chunk.documentVersionId }
            .values
            .flatMap { chunksOfVersion -> splitContiguous(chunksOfVersion.sortedBy { it.chunk.chunkIndex }) }
            .mapNotNull { runChunks ->
                val ranks = runChunks.mapNotNull { rankByChunk[it.chunk.id] }
                // A run made only of neighbour chunks has no rank and is dropped here, even if it
                // sits next to a primary run in another index range.
                val bestRank = ranks.minOrNull() ?: return@mapNotNull null
                val head = runChunks.first()
                Run(
                    versionId = head.chunk.documentVersionId,
                    documentId = head.chunk.documentId,
                    displayName = head.documentDisplayName,
                    mediaType = head.documentMediaType,
                    chunks = runChunks,
                    bestSelectionRank = bestRank,
                    primaryIds = runChunks.filter { it.chunk.id in rankByChunk }.map { it.chunk.id }.toSet(),
                )
            }
        // sortedBy is stable, so runs with equal best rank keep their grouping order.
        return runs.sortedBy { it.bestSelectionRank }
    }

    // A gap in chunk indices starts a new run.
    private fun splitContiguous(sorted: List<SearchChunk>): List<List<SearchChunk>> {
        val runs = mutableListOf<MutableList<SearchChunk>>()
        for (chunk in sorted) {
            val current = runs.lastOrNull()
            // Example: indices 3, 4, 6 give runs [3, 4] and [6]. A repeated index is appended to
            // the current run.
            if (current == null || chunk.chunk.chunkIndex > current.last().chunk.chunkIndex + 1) {
                runs.add(mutableListOf(chunk))
            } else {
                current.add(chunk)
            }
        }
        return runs
    }

    private fun assembleRun(run: Run, budget: Int, admitEmpty: Boolean): AssembledRun? {
        val fullText = run.chunks.joinToString(CHUNK_JOINER) { it.chunk.text }
        // The joined text is compared whole first, so an untrimmed run costs exactly its text plus
        // the "\n\n" joiners.
        if (fullText.length <= budget) return run.assembled(fullText, run.chunks)
        // Trimming is only allowed for the first run.
        if (!admitEmpty) return null

        val text = StringBuilder()
        val contributing = ArrayList<SearchChunk>()
        for (chunk in run.chunks) {
            val joiner = if (text.isEmpty()) "" else CHUNK_JOINER
            // Example: budget 100, chunks of 60 and 70 characters. The first fits (60). The second
            // needs 60 + 2 + 70 = 132, so the fragment gets room 38. That is below the 80 minimum,
            // and the result is the 60-character first chunk.
            if (text.length + joiner.length + chunk.chunk.text.length > budget) {
                appendFragment(text, contributing, chunk, budget - text.length - joiner.length, joiner)
                break
            }
            text.append(joiner).append(chunk.chunk.text)
            contributing.add(chunk)
        }
        // If not even a fragment of the first chunk fits, the run returns null and assemble admits
        // nothing.
        if (contributing.isEmpty()) return null
        return run.assembled(text.toString(), contributing)
    }

    private fun appendFragment(
        text: StringBuilder,
        contributing: MutableList<SearchChunk>,
        chunk: SearchChunk,
        room: Int,
        joiner: String,
    ) {
        // A fragment of the very first chunk may be a single character. A tail after whole chunks
        // must reach MIN_PARTIAL_CHARACTERS.
        val minimum = if (contributing.isEmpty()) 1 else MIN_PARTIAL_CHARACTERS
        if (room < minimum) return
        val cut = sentenceAwareCut(chunk.chunk.text, room)
        // The minimum is checked again because backing off to a boundary can shrink the cut below
        // it.
        if (cut < minimum) return
        // trimEnd can only shorten the fragment, so the text never exceeds the room.
        text.append(joiner).append(chunk.chunk.text.substring(0, cut).trimEnd())
        contributing.add(chunk)
    }

    private fun Run.assembled(text: String, chunks: List<SearchChunk>): AssembledRun = AssembledRun(
        text = text,
        contributingChunks = chunks,
        versionId = versionId,
        documentId = documentId,
        displayName = displayName,
        mediaType = mediaType,
        containsPrimary = containsPrimary(chunks),
    )

    // Back off to a sentence boundary, then to a word boundary, within the last fifth
    // before the hard cut; otherwise cut hard.
    private fun sentenceAwareCut(text: String, room: Int): Int {
        val hardCut = safeCut(text, room)
        // Example: hardCut 100 gives window 80, so sentence ends are sought at indices 99 down to
        // 80 and word breaks at cuts 100 down to 81.
        val window = (hardCut - hardCut / BOUNDARY_SEARCH_DIVISOR).coerceAtLeast(0)
        return sentenceBoundaryBefore(text, hardCut, window)
            ?: wordBoundaryBefore(text, hardCut, window)
            ?: hardCut
    }

    private fun sentenceBoundaryBefore(text: String, hardCut: Int, windowStart: Int): Int? =
        (hardCut - 1).downTo(windowStart).firstNotNullOfOrNull { index ->
            if (text[index] !in SENTENCE_ENDERS) return@firstNotNullOfOrNull null
            // A sentence ender counts only before whitespace or at the end of the text, so "3.14"
            // is not split. The cut keeps the punctuation.
            val followedBySpace = index + 1 == text.length || text[index + 1].isWhitespace()
            if (followedBySpace) index + 1 else null
        }

    private fun wordBoundaryBefore(text: String, hardCut: Int, windowStart: Int): Int? =
        hardCut.downTo(windowStart + 1).firstOrNull { text[it - 1].isWhitespace() }

    // Never cut between the halves of a surrogate pair.
    private fun safeCut(text: String, index: Int): Int {
        val candidate = index.coerceIn(0, text.length)
        // If the cut would start at a low surrogate, stepping back one keeps its high surrogate
        // out of the fragment.
        return if (candidate in 1 until text.length && text[candidate].isLowSurrogate()) {
            candidate - 1
        } else {
            candidate
        }
    }

    private class Run(
        val versionId: DocumentVersionId,
        val documentId: DocumentId,
        val displayName: String,
        val mediaType: String,
        val chunks: List<SearchChunk>,
        val bestSelectionRank: Int,
        val primaryIds: Set<DocumentChunkId>,
    ) {
        /**
         * Checked against the contributing chunks, so a trimmed run whose primary chunk was cut
         * off is not reported as a primary match.
         */
        fun containsPrimary(contributing: List<SearchChunk>): Boolean =
            contributing.any { it.chunk.id in primaryIds }
    }

    private class AssembledRun(
        val text: String,
        val contributingChunks: List<SearchChunk>,
        val versionId: DocumentVersionId,
        val documentId: DocumentId,
        val displayName: String,
        val mediaType: String,
        val containsPrimary: Boolean,
    )

    private companion object {
        private const val CHUNK_JOINER = "\n\n"
        /**
         * The newline lets a line break serve as a sentence end.
         */
        private val SENTENCE_ENDERS = charArrayOf('.', '!', '?', '\n')

        // Minimum length of a trailing fragment after whole chunks.
        private const val MIN_PARTIAL_CHARACTERS = 80
        /**
         * Divisor 5 makes the boundary search cover the last fifth before the hard cut.
         */
        private const val BOUNDARY_SEARCH_DIVISOR = 5
    }
}
