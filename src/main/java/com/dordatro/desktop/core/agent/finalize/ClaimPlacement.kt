package com.dordatro.desktop.core.agent.finalize

/**
 * Deterministic span-placement normalizer for model-authored claim spans.
 *
 * Each span is first narrowed to a single container (paragraph, heading, list item or table
 * cell): the container that fully covers it, else the one holding its start, else the one with
 * the largest overlap. Edges that fall strictly inside a citation, code span or link are then
 * pulled out of that atom, and edge whitespace and mid-word edges are trimmed. A span with no
 * container or no non-blank text left is rejected; it is listed in [Placement.repaired], and
 * also in [Placement.lostText] when its original text was not blank.
 */
internal object ClaimPlacement {

    /**
     * @property claims the surviving spans, re-anchored to their fitted ranges.
     * @property repaired claim_ids whose recorded range this normalizer had to touch (narrowed
     * or rejected).
     * @property lostText the subset of [repaired] whose claim had non-whitespace text but ends
     * with NO valid span.
     */
    class Placement(
        val claims: List<ClaimSpan>,
        val repaired: List<String>,
        val lostText: List<String>,
    )

    /**
     * Kept spans stay in input order; containers are built once and shared by every claim.
     */
    fun place(text: String, claims: List<ClaimSpan>, blocks: List<MdBlock>): Placement {
        val containers = blocks.flatMap(::containers)
        val kept = ArrayList<ClaimSpan>(claims.size)
        val repaired = ArrayList<String>()
        val lostText = ArrayList<String>()
        for (claim in claims) {
            val fitted = fit(text, claim.range, containers)
            when {
                fitted == null -> {
                    repaired += claim.claimId
                    // This assumes the original range lies within text; a blank original span is
                    // repaired but not lost.
                    if (text.substring(claim.range.start, claim.range.end).isNotBlank()) {
                        lostText += claim.claimId
                    }
                }
                // An untouched range keeps the original object and is not counted as repaired.
                fitted == claim.range -> kept += claim
                else -> {
                    kept += claim.copy(range = fitted)
                    repaired += claim.claimId
                }
            }
        }
        return Placement(kept, repaired, lostText)
    }

    private fun fit(
        text: String,
        range: AnswerRange,
        containers: List<Pair<AnswerRange, List<MdInline>>>,
    ): AnswerRange? {
        // The container fully holding the span, else the one holding its start, else the
        // dominant overlap.
        val (cRange, inlines) =
            containers.firstOrNull { it.first.covers(range) }
                ?: containers.firstOrNull {
                    // The end is exclusive, so a span starting exactly at a container's end does
                    // not match here.
                    range.start in it.first.start until it.first.end
                }
                ?: containers.filter { it.first.overlaps(range) }
                    .maxByOrNull { overlap(it.first, range) }
                ?: return null
        // Clip to the chosen container so the span never crosses into a neighbouring block.
        var start = maxOf(range.start, cRange.start)
        var end = minOf(range.end, cRange.end)
        // Pull each edge that falls strictly inside a cut atom out to the atom's near side.
        for (inline in inlines) {
            // An earlier pull can collapse the range, so this is rechecked before each inline.
            if (start >= end) return null
            if (splits(AnswerRange(start, end), inline)) {
                val atom = inline.range
                // The cut atom is excluded, not absorbed: a span of 5..20 with a citation at 3..8
                // starts at 8.
                if (atom.start < start && start < atom.end) start = atom.end
                if (atom.start < end && end < atom.end) end = atom.start
            }
        }
        // Trim edge whitespace and pull edges that fall mid-word inward; the remaining text
        // must be non-blank.
        while (start < end && text[start].isWhitespace()) start++
        while (end > start && text[end - 1].isWhitespace()) end--
        while (start < end && start > 0 &&
            text[start - 1].isLetterOrDigit() && text[start].isLetterOrDigit()) start++
        while (end > start && end < text.length &&
            text[end - 1].isLetterOrDigit() && text[end].isLetterOrDigit()) end--
        if (start >= end || text.substring(start, end).isBlank()) return null
        return AnswerRange(start, end)
    }

    /** Length of the intersection of the two ranges. */
    private fun overlap(container: AnswerRange, claim: AnswerRange): Int =
        minOf(container.end, claim.end) - maxOf(container.start, claim.start)

    /**
     * Each table cell is its own container, and a span lying only in code finds none.
     */
    private fun containers(block: MdBlock): List<Pair<AnswerRange, List<MdInline>>> = when (block) {
        is MdBlock.Paragraph -> listOf(block.range to block.inlines)
        is MdBlock.Heading -> listOf(block.content to block.inlines)
        is MdBlock.ListItem -> listOf(block.content to block.inlines)
        is MdBlock.Table -> (block.header + block.rows.flatten()).map { it.content to it.inlines }
        // Code content is a literal string — not claim territory.
        is MdBlock.CodeBlock -> emptyList()
    }

    /** True when [inline] is an ATOM the span overlaps without covering it. */
    private fun splits(claim: AnswerRange, inline: MdInline): Boolean {
        val r = inline.range
        val atomic = inline is MdInline.Citation ||
            inline is MdInline.Code ||
            inline is MdInline.Link
        if (!atomic || !claim.overlaps(r) || claim.covers(r)) return false
        // A span lying wholly within a link's label is left alone.
        if (inline is MdInline.Link && inline.label.covers(claim)) return false
        return true
    }
}
