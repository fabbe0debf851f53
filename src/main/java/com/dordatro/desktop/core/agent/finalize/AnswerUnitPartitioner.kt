package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.summarize.SentenceSplitter

/**
 * The factory for the renderable answer units. It walks the blocks structurally
 * and, with semantic markup blanked out, splits only inside sentence-bearing
 * containers, so every renderable string is one contiguous fragment of the
 * canonical text. A claim edge that falls between two letters or digits rejects
 * the whole answer as `CLAIM_PARTIAL_UNIT` rather than splitting around the claim.
 */
class AnswerUnitPartitioner(private val maxAnswerUnits: Int) {
    /**
     * The splitter is built once and reused by every container call; each sentence start it
     * reports becomes a cut point.
     */
    private val splitter = SentenceSplitter(minChars = 1)

    fun partition(answer: CanonicalAnswer, coverage: CoverageStatement?): AnswerUnitResult {
        val mask = SemanticMask.markup(answer)
        // Starts and ends are pooled into one sorted set, so an edge shared by two claims is
        // checked only once.
        val cuts = answer.claims
            .flatMap { listOf(it.range.start, it.range.end) }
            .toSortedSet()

        val segments = mutableListOf<Segment>()
        // Offsets are never negative, so -1 means no partial claim was found. The first one stops
        // the walk, and later blocks are never examined.
        var partialClaim = -1
        for (block in answer.blocks) {
            try {
                segments += blockSegments(answer, block, mask, cuts)
            } catch (partial: PartialClaim) {
                partialClaim = partial.offset
                break
            }
        }
        if (partialClaim >= 0) {
            return AnswerUnitResult.Rejected(
                AnswerUnitRejection.CLAIM_PARTIAL_UNIT, partialClaim,
            )
        }

        // One slot beyond the text units is reserved for the optional coverage unit.
        val units = ArrayList<AnswerUnit>(segments.size + 1)
        segments.forEachIndexed { index, segment ->
            units += AnswerUnit.Text(
                id = unitId(index),
                kind = segment.kind,
                range = segment.range,
                semantic = segment.semantic,
                header = segment.header,
            )
        }
        // The coverage unit counts toward maxAnswerUnits and takes the next id.
        if (coverage != null) units += AnswerUnit.Coverage(id = unitId(units.size), statement = coverage)
        if (units.size > maxAnswerUnits) {
            // This is the first unit past the limit. For example, with a limit of 3 and 5 units,
            // the offset is units[3]'s start, or the text end if that unit is coverage.
            val overflow = units.getOrNull(maxAnswerUnits)
            val offset = (overflow as? AnswerUnit.Text)?.range?.start ?: answer.text.length
            return AnswerUnitResult.Rejected(
                AnswerUnitRejection.TOO_MANY_UNITS, offset, units.size,
            )
        }
        return AnswerUnitResult.Partitioned(units)
    }

    private class Segment(
        val kind: AnswerUnitKind,
        val range: AnswerRange,
        val semantic: List<AnswerRange>,
        val header: AnswerRange?,
    )

    /** Thrown to abort the walk on the first partial claim. */
    private class PartialClaim(val offset: Int) : RuntimeException(null, null, false, false)

    private fun blockSegments(
        answer: CanonicalAnswer,
        block: MdBlock,
        mask: BooleanArray,
        cuts: Set<Int>,
    ): List<Segment> = when (block) {
        is MdBlock.Paragraph -> container(answer, AnswerUnitKind.SENTENCE, block.range, mask, cuts, split = true)
        is MdBlock.ListItem -> container(answer, AnswerUnitKind.LIST_ITEM, block.content, mask, cuts, split = true)
        is MdBlock.Heading -> container(answer, AnswerUnitKind.HEADING, block.content, mask, cuts, split = false)
        // Claim edges never split a code block.
        is MdBlock.CodeBlock -> container(answer, AnswerUnitKind.CODE_BLOCK, block.content, mask, emptySet(), split = false)
        is MdBlock.Table -> {
            val result = mutableListOf<Segment>()
            // The header row is a renderable unit per cell.
            for (cell in block.header) {
                // Header cells keep a null header label.
                result += container(answer, AnswerUnitKind.TABLE_CELL, cell.content, mask, cuts, split = false)
            }
            for (row in block.rows) {
                row.forEachIndexed { column, cell ->
                    result += container(answer, AnswerUnitKind.TABLE_CELL, cell.content, mask, cuts, split = false)
                        .map { Segment(it.kind, it.range, it.semantic, block.header.getOrNull(column)?.content) }
                }
            }
            result
        }
    }

    /** Splits [range] at sentence starts (found with markup blanked out) when
     *  [split], and at every claim edge strictly inside the range. A claim edge
     *  between two letters/digits splits word material and raises [PartialClaim]. */
    private fun container(
        answer: CanonicalAnswer,
        kind: AnswerUnitKind,
        range: AnswerRange,
        mask: BooleanArray,
        cuts: Set<Int>,
        split: Boolean,
    ): List<Segment> {
        if (range.isEmpty) return emptyList()
        val text = answer.text
        // The range ends are always cut points, so the segments tile the whole range.
        val cutPoints = sortedSetOf(range.start, range.end)
        if (split) {
            // Markup is replaced with spaces so splitter offsets stay aligned with canonical
            // offsets.
            val masked = CharArray(range.end - range.start) { markupOrText(text, mask, range.start + it) }
            splitter.split(String(masked), null)
                .forEach { cutPoints += range.start + it.start }
        }
        for (cut in cuts) {
            if (cut <= range.start || cut >= range.end) continue
            // For example, an edge between "a" and "b" in "ab" is rejected, but an edge after a
            // space is not.
            if (text[cut - 1].isLetterOrDigit() && text[cut].isLetterOrDigit()) throw PartialClaim(cut)
            cutPoints += cut
        }
        val segments = ArrayList<Segment>()
        for ((start, end) in cutPoints.toList().zipWithNext()) {
            // Gaps that are whitespace-only or markup-only yield null and are dropped.
            segment(text, mask, kind, start, end)?.let { segments += it }
        }
        return segments
    }

    private fun markupOrText(text: String, mask: BooleanArray, index: Int): Char =
        if (mask[index]) ' ' else text[index]

    /** Splits `[start, end)` at masked positions into contiguous semantic
     *  intervals, trailing whitespace trimmed; null when nothing semantic
     *  remains. The segment's range runs from the first interval's start to the
     *  last interval's end. */
    private fun segment(
        text: String, mask: BooleanArray, kind: AnswerUnitKind, start: Int, end: Int,
    ): Segment? {
        val semantic = ArrayList<AnswerRange>()
        var cursor = start
        while (cursor < end) {
            if (!isSemantic(text, mask, cursor)) {
                cursor++
                continue
            }
            var stop = cursor
            // A run continues through inner whitespace until the next masked character.
            while (stop < end && !mask[stop]) stop++
            // Trailing whitespace trim.
            var trimmed = stop
            // The cursor is on non-whitespace, so the interval is never empty.
            while (trimmed > cursor && text[trimmed - 1].isWhitespace()) trimmed--
            semantic += AnswerRange(cursor, trimmed)
            cursor = stop
        }
        if (semantic.isEmpty()) return null
        // The range spans any markup between the intervals.
        return Segment(kind, AnswerRange(semantic.first().start, semantic.last().end), semantic, null)
    }

    private fun isSemantic(text: String, mask: BooleanArray, index: Int): Boolean = !mask[index] && !text[index].isWhitespace()

    /**
     * Ids are 1-based, so index 0 gives "u1".
     */
    private fun unitId(index: Int): String = "u${index + 1}"
}
