package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.EvidenceItem
import com.dordatro.desktop.core.agent.ledger.EvidenceLedger
import com.dordatro.desktop.core.agent.ledger.SpanOccurrence

/**
 * Grounds the finisher's prose in the Evidence Ledger.
 *
 * - [premap] matches answer units to delivered evidence mechanically: a unit whose
 *   normalized text appears inside one delivered passage is that passage; otherwise a
 *   word-overlap ranking must pick a unique winner covering at least four-fifths of the
 *   unit's words.
 * - [mapUnasked] maps the remaining units from marker hints, falling back to a greedy
 *   union of passages by word overlap.
 * - [synthesize] groups supported units into claims, inserts `[[id|...]]` citation
 *   markers into the answer markdown and builds the per-claim source supports.
 */
class SupportMapper(
    private val evidence: EvidenceLedger,
    private val isProduct: (String) -> Boolean,
    private val isRun: (String) -> Boolean,
) {

    /** Text units that can carry claims; code blocks are left out. */
    fun mappable(units: List<AnswerUnit>): List<AnswerUnit.Text> = units
        .filterIsInstance<AnswerUnit.Text>()
        .filterNot { it.kind == AnswerUnitKind.CODE_BLOCK }

    /**
     * Map what can be mapped mechanically: a unit whose whole text appears, whitespace-
     * normalized, inside one delivered span is that span by construction; beyond that,
     * lexical containment must have a clear winner that covers at least four-fifths of the
     * unit's words.
     */
    fun premap(answer: CanonicalAnswer, units: List<AnswerUnit.Text>): Map<String, UnitSupport> {
        val items = evidence.items.map { Triple(it, normalize(it.exactText), words(it.exactText)) }
        return units
            .mapNotNull { unit ->
                val normalizedUnit = normalize(unit.semanticText(answer))
                // Shorter units go straight to the word ranking; among passages that contain the
                // unit, the first in ledger order wins.
                val exactItem = normalizedUnit.takeIf { it.length >= MIN_QUOTE_CHARS }?.let { unitText ->
                    items.firstOrNull { (_, normalizedItem, _) -> normalizedItem.contains(unitText) }?.first
                }
                val item = exactItem ?: confident(words(normalizedUnit), items.map { it.first to it.third })
                item?.let { unit.id to UnitSupport(labels = listOf(it.label), product = emptyList(), run = emptyList()) }
            }
            .toMap()
    }

    /** A clear lexical winner is required when making an unmapped unit a claim. */
    private fun confident(unitWords: Set<String>, items: List<Pair<EvidenceItem, Set<String>>>): EvidenceItem? {
        // One-word units are never matched by ranking.
        if (unitWords.size < MIN_CONFIDENT_WORDS) return null
        val ranked = items
            .map { (item, words) -> item to unitWords.count(words::contains) }
            .sortedByDescending { (_, score) -> score }
        val (best, score) = ranked.firstOrNull() ?: return null
        val runnerUp = ranked.getOrNull(1)?.second ?: 0
        // Integer form of score / size >= 4/5: five words need four matches, six words need five.
        val covered = score * CONFIDENCE_DENOMINATOR >= unitWords.size * CONFIDENCE_NUMERATOR
        // A tie with the runner-up yields no match even when coverage is met.
        return best.takeIf { covered && score > runnerUp }
    }

    /**
     * Map the still unmapped units. A unit that received marker hints gets its delivered
     * hinted labels; otherwise (or if none of them were delivered) it is mapped by
     * vocabulary overlap against the delivered spans, or left out if nothing fits.
     */
    fun mapUnasked(pending: PendingSupportMap): Map<String, UnitSupport> {
        val items = evidence.items.map { it to words(it.exactText) }
        val hintsByUnit = hintsByUnit(pending)
        return pending.unmapped.mapNotNull { unit ->
            val hinted = hintsByUnit[unit.id]?.let { named(it) ?: spread(words(unit.semanticText(pending.answer)), items) }
            val labels = hinted ?: spread(words(unit.semanticText(pending.answer)), items)
            labels?.let { unit.id to UnitSupport(labels = it, product = emptyList(), run = emptyList()) }
        }.toMap()
    }

    /**
     * Assign each hint to the last unit starting at or before its position; a hint before
     * every unit attaches to the first unit.
     */
    private fun hintsByUnit(pending: PendingSupportMap): Map<String, List<String>> {
        val units = pending.allUnits
            .map { it to pending.answer.sourceOffset(it.range.start) }
            .sortedBy { (_, offset) -> offset }
        val byUnit = LinkedHashMap<String, MutableList<String>>()
        for (hint in pending.hints) {
            // Units are sorted by source offset here; a hint before every unit goes to the first
            // one, and with no units the hint is skipped.
            val unit = units.lastOrNull { (_, offset) -> offset <= hint.offset }?.first
                ?: units.firstOrNull()?.first
                ?: continue
            byUnit.getOrPut(unit.id) { mutableListOf() }.addAll(hint.labels)
        }
        return byUnit.mapValues { (_, labels) -> labels.distinct() }
    }

    /**
     * The hinted labels the ledger delivered, at most four. Null means the hints carried
     * no usable claim.
     */
    private fun named(labels: List<String>): List<String>? =
        labels.filter(evidence::wasDelivered).take(4).takeIf { it.isNotEmpty() }

    /**
     * Assemble support from several delivered passages when no single one is enough. The
     * greedy union stops after three passages; each accepted passage must add at least two
     * still unmatched words and beat the runner-up. The result must cover at least
     * four-fifths of the unit's words, otherwise the unit stays unmapped.
     */
    private fun spread(unitWords: Set<String>, items: List<Pair<EvidenceItem, Set<String>>>): List<String>? {
        if (unitWords.size < MIN_SPREAD_WORDS) return null
        val remaining = unitWords.toMutableSet()
        val chosen = mutableListOf<String>()
        // The condition records each accepted passage before checking the count, so at most three
        // are chosen; the loop also ends as soon as no passage clearly wins.
        while (clearBest(remaining, items, chosen)?.also {
                chosen.add(it.label)
                remaining.removeAll(words(it.exactText))
            } != null && chosen.size < MAX_SPREAD_PASSAGES) Unit
        val covered = unitWords.size - remaining.size
        // With the minimum of four words, 4/5 of 4 is 3.2, so every word must be covered.
        return chosen.takeIf { it.isNotEmpty() && covered * CONFIDENCE_DENOMINATOR >= unitWords.size * CONFIDENCE_NUMERATOR }
    }

    private fun clearBest(
        unmatched: Set<String>,
        items: List<Pair<EvidenceItem, Set<String>>>,
        chosen: List<String>,
    ): EvidenceItem? {
        val ranked = items
            .filterNot { (item, _) -> item.label in chosen }
            .map { (item, words) -> item to unmatched.count(words::contains) }
            .sortedByDescending { (_, gain) -> gain }
        val (best, gain) = ranked.firstOrNull() ?: return null
        val runnerUp = ranked.getOrNull(1)?.second ?: 0
        // Gain counts only words still unmatched, and passages already chosen are excluded from
        // the ranking.
        return best.takeIf { gain >= MIN_SPREAD_GAIN && gain > runnerUp }
    }

    /**
     * Classify one answer unit's candidate ids: labels the ledger delivered (at most four),
     * and product or run ids that are not such labels (at most two), split by kind.
     */
    fun classify(ids: List<String>): UnitSupport {
        val labels = ids.filter(evidence::wasDelivered)
        // The cap of two applies before splitting, so product and run ids share it; an id that
        // passes both checks counts as product.
        val admittedAuthorities = ids
            .filterNot { it in labels || (!isProduct(it) && !isRun(it)) }
            .take(2)
        val keptLabels = labels.take(4)
        return UnitSupport(
            labels = keptLabels,
            product = admittedAuthorities.filter(isProduct),
            run = admittedAuthorities.filterNot { isProduct(it) },
        )
    }

    /**
     * Insert internal citations and group the supported units into cited claims. Offsets
     * are translated through [CanonicalAnswer.sourceOffset]; inserting in descending
     * order of claim start keeps every earlier offset valid.
     */
    fun synthesize(pending: PendingSupportMap): FinishPayload {
        val answer = pending.answer
        // Units without support, or with empty support, produce no claim.
        val units = pending.units.mapNotNull { unit -> pending.supports[unit.id]?.takeIf { !it.isEmpty }?.let { unit to it } }
        val claims = claimGroups(answer, units, pending.allUnits)
        val annotated = StringBuilder(pending.payload.answerMarkdown)
        // Merged claims never overlap, so working from the last claim backwards leaves every
        // offset still to be used in front of the text already inserted.
        for (claim in claims.sortedByDescending { it.range.start }) {
            annotated.insert(
                answer.sourceOffset(claim.range.end),
                "]]" + claim.support.labels.joinToString("") { " [$it]" },
            )
            // The end marker was inserted first, at an offset at or after this one, so this start
            // offset is still valid; the result reads "[[id|text]] [A] [B]" for labels A and B.
            annotated.insert(answer.sourceOffset(claim.range.start), "[[${claim.id}|")
        }
        val supports = claims.map { claim ->
            ClaimSupport(
                claimId = claim.id,
                sourceSupports = sourceSupports(claim.text, claim.support.labels),
                productSupports = claim.support.product,
                runSupports = claim.support.run,
            )
        }
        return pending.payload.copy(answerMarkdown = annotated.toString(), claimSupports = supports)
    }

    private class ClaimGroup(val id: String, val range: AnswerRange, val support: UnitSupport, val text: String)

    /**
     * Merge supported units whose widened ranges overlap into one claim. Inline code,
     * links, closed emphasis pairs and whole units are atoms that a claim never splits;
     * widening is repeated until no atom crosses the range. A merged claim takes the union
     * of its units' labels and product/run ids.
     */
    private fun claimGroups(
        answer: CanonicalAnswer,
        mapped: List<Pair<AnswerUnit.Text, UnitSupport>>,
        allUnits: List<AnswerUnit.Text>,
    ): List<ClaimGroup> {
        /**
         * Unit ranges count as atoms, so a range that reaches into another unit takes in that
         * whole unit.
         */
        val atomic = inlineAtoms(answer) + allUnits.map { it.range }
        val ranges = mapped.map { (unit, support) -> Triple(widen(unit.range, atomic), unit, support) }
            .sortedBy { (range) -> range.start }
        val merged = buildList<MutableList<Triple<AnswerRange, AnswerUnit.Text, UnitSupport>>> {
            for (range in ranges) {
                val last = lastOrNull()
                // Only strict overlap merges; a range starting exactly where the group ends begins
                // a new claim.
                if (last != null && range.first.start < last.maxOf { it.first.end }) last.add(range)
                else add(mutableListOf(range))
            }
        }
        return merged.map { group ->
            val range = AnswerRange(group.minOf { it.first.start }, group.maxOf { it.first.end })
            // After the union the same caps as in classify apply: four labels and two product/run
            // ids, in first-seen order.
            val labels = group.flatMap { it.third.labels }.distinct().take(4)
            val claims = group.flatMap { it.third.product + it.third.run }.distinct().take(2)
            ClaimGroup(
                id = group.first().second.id,
                range = range,
                support = UnitSupport(
                    labels = labels,
                    product = claims.filter { id -> group.any { id in it.third.product } },
                    run = claims.filter { id -> group.any { id in it.third.run } },
                ),
                text = group.joinToString(" ") { it.second.semanticText(answer) },
            )
        }
    }

    private fun widen(range: AnswerRange, atoms: List<AnswerRange>): AnswerRange {
        var start = range.start
        var end = range.end
        var changed = true
        // Growing the range can make it cross atoms already checked, so passes repeat until one
        // changes nothing; the range only grows and never goes past the outermost atom, so this
        // ends.
        while (changed) {
            changed = false
            for (atom in atoms) {
                val crosses = atom.start < end && atom.end > start
                val contained = atom.start >= start && atom.end <= end
                // Atoms inside the range or disjoint from it are skipped; an atom enclosing the
                // range still widens it.
                if (!crosses || contained) continue
                start = minOf(start, atom.start)
                end = maxOf(end, atom.end)
                changed = true
            }
        }
        return AnswerRange(start, end)
    }

    private fun inlineAtoms(answer: CanonicalAnswer): List<AnswerRange> = answer.blocks.flatMap { block ->
        when (block) {
            is MdBlock.Heading -> listOf(block.inlines)
            is MdBlock.Paragraph -> listOf(block.inlines)
            is MdBlock.CodeBlock -> emptyList()
            is MdBlock.ListItem -> listOf(block.inlines)
            is MdBlock.Table -> (block.header + block.rows.flatten()).map { it.inlines }
        }
    }.flatMap(::atomsOf)

    private fun atomsOf(inlines: List<MdInline>): List<AnswerRange> {
        val atoms = mutableListOf<AnswerRange>()
        val opening = mutableListOf<MdInline.EmphasisDelimiter>()
        for (inline in inlines) when (inline) {
            is MdInline.Code -> atoms.add(inline.range)
            is MdInline.Link -> atoms.add(inline.range)
            is MdInline.EmphasisDelimiter ->
                if (inline.opening) opening.add(inline) else closeEmphasis(opening, inline)?.let(atoms::add)
            else -> Unit
        }
        return atoms
    }

    /** Strong and emphasis delimiters pair only with their own kind, latest opener first. */
    private fun closeEmphasis(
        opening: MutableList<MdInline.EmphasisDelimiter>,
        closing: MdInline.EmphasisDelimiter,
    ): AnswerRange? {
        // A closer with no opener of its kind produces no atom, and openers never closed are
        // dropped when the inline list ends.
        val index = opening.indexOfLast { it.strong == closing.strong }
        return if (index >= 0) AnswerRange(opening.removeAt(index).range.start, closing.range.end) else null
    }

    /**
     * Each label keeps its best-ranked occurrence first. Remaining occurrences fill the
     * free slots, up to four in total, by claim-word overlap.
     */
    private fun sourceSupports(unitText: String, labels: List<String>): List<SourceSupport> {
        val unitWords = words(unitText)
        // Labels with no ledger item get no source support.
        val recency = labels.mapNotNull { label -> evidence.item(label)?.let { label to rank(it, unitWords) } }
        val selected = LinkedHashMap<String, MutableList<SpanOccurrence>>()
        // Every label keeps its top occurrence even when that occurrence scores zero.
        recency.forEach { (label, ranked) -> ranked.firstOrNull()?.let { selected[label] = mutableListOf(it.first) } }
        recency.flatMap { (label, ranked) ->
            // When even the best occurrence shares no words with the claim, the others
            // get a minimal score so they can still fill free slots.
            val entryFact = ranked.firstOrNull()?.second == 0
            // UNMATCHED_FILL (1) stays below any real match, which scores at least MATCH_WEIGHT
            // (2).
            ranked.drop(1).map { Triple(label, it.first, if (entryFact) UNMATCHED_FILL else it.second) }
        }
            .filter { it.third > 0 }
            .sortedByDescending { it.third }.forEach { (label, occurrence) ->
                if (selected.values.sumOf { it.size } < 4) selected.getValue(label).add(occurrence)
            }
        return selected.map { (label, occurrences) ->
            SourceSupport(label, occurrences.sortedBy { it.charStart }.map { it.handle })
        }
    }

    private fun rank(item: EvidenceItem, unitWords: Set<String>): List<Pair<SpanOccurrence, Int>> = item.occurrences
        .map { occurrence -> occurrence to words(item.textOf(occurrence)).count(unitWords::contains) * MATCH_WEIGHT }
        .sortedByDescending { (_, score) -> score }

    /**
     * Text is lowercased; "a" and "of" are dropped, "v2" is kept for its digit.
     */
    private fun words(text: String): Set<String> = WORD.findAll(text.lowercase())
        .map { it.value }
        .filter { it.length >= MIN_WORD_CHARS || it.any(Char::isDigit) }
        .toSet()

    private fun normalize(text: String): String = WHITESPACE.replace(text, " ").trim()

    private companion object {
        // Underscores and hyphens stay inside a word, so "state-of-the-art" is one word.
        val WORD = Regex("""[\p{L}\p{N}][\p{L}\p{N}_-]*""")
        val WHITESPACE = Regex("""\s+""")
        const val MIN_QUOTE_CHARS = 24
        const val MIN_CONFIDENT_WORDS = 2
        const val CONFIDENCE_NUMERATOR = 4
        const val CONFIDENCE_DENOMINATOR = 5
        const val MIN_SPREAD_WORDS = 4
        const val MIN_SPREAD_GAIN = 2
        const val MAX_SPREAD_PASSAGES = 3
        const val UNMATCHED_FILL = 1
        const val MATCH_WEIGHT = 2
        const val MIN_WORD_CHARS = 3
    }
}
