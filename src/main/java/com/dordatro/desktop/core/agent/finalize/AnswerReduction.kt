package com.dordatro.desktop.core.agent.finalize

/**
 * Removes failed text units from an answer's markdown. Each failed unit is
 * cut together with its following citations and preceding spaces, or, when
 * every unit in a block failed, the whole block is cut. Returns null when a
 * failed id is unknown, when no text unit survives, or when the result is
 * blank.
 */
object AnswerReduction {
    fun reduce(finish: ValidatedFinish, markdown: String, failedUnitIds: Set<String>): String? {
        val textUnits = finish.units.filterIsInstance<AnswerUnit.Text>()
        val coverageIds = finish.units.filterIsInstance<AnswerUnit.Coverage>().map { it.id }.toSet()
        // Table cells without a header are column headers; their failures
        // are not cut from the text.
        val compactColumnIds = textUnits.filter {
            it.kind == AnswerUnitKind.TABLE_CELL && it.header == null
        }.map { it.id }.toSet()
        // Failures on coverage units and header cells never cause a null result.
        val payloadFailureIds = failedUnitIds - coverageIds - compactColumnIds
        val failed = textUnits.filter { it.id in payloadFailureIds }
        if (failed.size != payloadFailureIds.size) return null     // unknown id
        // An answer with no text units also returns null here.
        if (textUnits.all { it.id in payloadFailureIds }) return null // nothing survives
        if (failed.isEmpty()) return markdown
        val answer = finish.answer
        val cuts = mutableListOf<AnswerRange>()
        for (block in answer.blocks) {
            val inBlock = textUnits.filter { block.range.covers(it.range) }
            if (inBlock.isEmpty()) continue
            if (inBlock.all { it.id in payloadFailureIds }) {
                cuts += block.range
                continue
            }
            for (unit in inBlock.filter { it.id in payloadFailureIds }) {
                cuts += sweep(answer, unit.range, block.range)
            }
        }
        // This is reached when the failed units lie outside every block.
        if (cuts.isEmpty()) return null
        // Map canonical cuts onto the source and apply from the tail so
        // earlier offsets stay valid; a cut overlapping one already applied
        // is skipped.
        val sourceCuts = cuts.map { sourceCut(finish, markdown, it) }
            .sortedByDescending { it.start }
        var cursor = markdown.length
        var result = markdown
        for (cut in sourceCuts) {
            // Cuts are sorted by start, so a cut ending past the last applied start overlaps it
            // and is dropped.
            if (cut.end <= cursor) {
                result = result.removeRange(cut.start, cut.end)
                cursor = cut.start
            }
        }
        return result.takeIf { it.isNotBlank() }
    }

    /** Extend a failed unit over the citations that follow it and the spaces before it, within its block. */
    private fun sweep(answer: CanonicalAnswer, unit: AnswerRange, block: AnswerRange): AnswerRange {
        val citations = answer.citations.map { it.range }
        var end = unit.end
        while (end < block.end) {
            var next = end
            // Whitespace is consumed only when a citation starts right after it.
            while (next < block.end && answer.text[next].isWhitespace()) next++
            val citation = citations.firstOrNull { it.start == next } ?: break
            end = citation.end
        }
        var start = unit.start
        // Only plain spaces are absorbed, so a preceding newline stays.
        while (start > block.start && answer.text[start - 1] == ' ') start--
        return AnswerRange(start, end)
    }

    /** Map a canonical cut onto source offsets, widened over the claim markers of claims it covers. */
    private fun sourceCut(finish: ValidatedFinish, markdown: String, range: AnswerRange): AnswerRange {
        val answer = finish.answer
        var start = answer.sourceOffset(range.start)
        var end = answer.sourceOffset(range.end)
        for (claim in answer.claims) {
            if (!range.covers(claim.range)) continue
            val opener = "[[" + claim.claimId + "|"
            // The "[[id|" opener ends where the claim text begins in the source.
            val openStart = answer.sourceOffset(claim.range.start) - opener.length
            if (openStart >= 0 && markdown.startsWith(opener, openStart)) {
                start = minOf(start, openStart)
            }
            val closeEnd = answer.sourceOffset(claim.range.end)
            if (markdown.startsWith("]]", closeEnd)) end = maxOf(end, closeEnd + 2)
        }
        // The end is clamped to at least start, so the range stays valid.
        return AnswerRange(start.coerceIn(0, markdown.length), end.coerceIn(start, markdown.length))
    }
}
