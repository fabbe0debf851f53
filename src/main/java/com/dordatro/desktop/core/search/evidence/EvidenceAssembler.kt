package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractiveSummary
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.search.assemble.CitationLabel
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.search.intent.ScopedDocument
import com.dordatro.desktop.core.search.unit.DirectReadResult

/**
 * Turns units into citable evidence items and maps every unit to its [SourceRange].
 *
 * Ranges come from the unit's PDF page when it has one and otherwise from its [LocatorRepository]
 * spans. The accumulated text of the items built in one call never exceeds [maxCharacters].
 */
class EvidenceAssembler(
    private val locators: LocatorRepository,
    private val units: UnitRepository,
    private val maxCharacters: Int,
) {

    /**
     * Builds one item per unit that has a scoped document and a citable range, labelled upward from
     * [firstLabel]. Stops at the first unit whose text would push the total past [maxCharacters].
     */
    suspend fun fromUnits(
        units: List<AddressableUnit>,
        documents: Map<DocumentId, ScopedDocument>,
        brainNames: Map<BrainId, String>,
        firstLabel: Int = 1,
    ): List<EvidenceItem> {
        // Ranges are resolved for every unit in one batch, including units later dropped by the
        // budget.
        val ranges = rangesFor(units)
        val items = ArrayList<EvidenceItem>(units.size)
        for (unit in units) {
            // Units without a scoped document or a range are skipped without using a label. With
            // firstLabel 5, the third item emitted gets 7.
            val document = documents[unit.documentId] ?: continue
            val range = ranges[unit.id] ?: continue
            // Cumulative over what was actually emitted. The exceeding unit is dropped rather than
            // truncated: a cut text would sit under a range that claims to be the whole of it.
            if (items.sumOf { it.text.length } + unit.text.length > maxCharacters) break

            items += EvidenceItem(
                label = CitationLabel(firstLabel + items.size),
                brainId = unit.brainId,
                brainDisplayName = brainNames[unit.brainId].orEmpty(),
                text = unit.text,
                source = CitationSource(document.documentId, unit.documentVersionId, document.displayName, range),
                isPrimaryMatch = true,
                contributingUnitIds = listOf(unit.id),
            )
        }
        return items
    }

    /**
     * Assembles evidence for a direct document read from its non-blank parsed paragraphs, numbered
     * upward from 1. Returns the items together with a flag indicating whether the available text did
     * not fit within [maxCharacters] and was truncated.
     */
    suspend fun fromDirectRead(
        found: DirectReadResult.Found,
        document: ScopedDocument,
        brainName: String,
    ): Pair<List<EvidenceItem>, Boolean> {
        val paragraphs = found.units.filter { it.text.isNotBlank() }
        // No readable text yields no items and no truncation.
        if (paragraphs.isEmpty()) return emptyList<EvidenceItem>() to false

        // PDFs are grouped by page and cited by page. Everything else is ONE item citing the whole
        // span as it was read.
        val byPage = paragraphs.all { it.pageNumber != null }
        // groupBy keeps pages in the order they first appear among the paragraphs, so groups
        // follow read order.
        val groups: List<List<AddressableUnit>> =
            if (byPage) paragraphs.groupBy { it.pageNumber }.values.toList() else listOf(paragraphs)
        // Page-cited groups need no locator ranges; only unpaged paragraphs are looked up.
        val ranges = if (paragraphs.any { it.pageNumber == null }) rangesFor(paragraphs) else emptyMap()

        var truncated = false
        val items = ArrayList<EvidenceItem>(groups.size)
        for (group in groups) {
            // The separator counts toward the budget: two 10-character paragraphs give 22
            // characters.
            val text = group.joinToString(PARAGRAPH_SEPARATOR) { it.text }
            // The whole text either fits or it does not. Cut at a character count, the item would still
            // cite its FULL range while holding only its start.
            if (items.sumOf { it.text.length } + text.length > maxCharacters) { truncated = true; break }

            // A group without a citable range is skipped after passing the budget check, so its
            // text uses no budget and no label. Labels come from items.size and stay consecutive.
            val range = groupRange(group, ranges) ?: continue
            items += EvidenceItem(
                label = CitationLabel(items.size + 1),
                brainId = document.brainId,
                brainDisplayName = brainName,
                text = text,
                source = CitationSource(document.documentId, document.versionId, document.displayName, range),
                isPrimaryMatch = true,
                contributingUnitIds = group.map { it.id },
            )
        }
        // truncated is true only when a group failed the budget. Groups skipped for lack of a
        // range leave it false.
        return items to truncated
    }

    /**
     * Assembles evidence for an [ExtractiveSummary] with the given [text].
     *
     * The cited range spans the summary's first and last source units. The item carries
     * fromUnitIndex = false to signal that these units were not retrieved from the unit index.
     * Returns null when no citable range can be derived. [label] is the assigned citation number.
     */
    suspend fun fromSummary(
        summary: ExtractiveSummary,
        text: String,
        document: ScopedDocument,
        brainName: String,
        label: Int,
    ): EvidenceItem? {
        // The first and last source units bound the cited range.
        val ends = listOfNotNull(summary.sourceUnitIds.firstOrNull(), summary.sourceUnitIds.lastOrNull()).distinct()
        // Only the two end units are fetched, and [sourceUnitIds] still lists every unit. If the
        // summary has no source units or no end unit resolves, groupRange gets an empty list and
        // the result is null.
        val units = units.getUnits(ends).sortedBy { it.sequence }
        val ranges = rangesFor(units)
        val range = groupRange(units, ranges) ?: return null
        return EvidenceItem(
            label = CitationLabel(label),
            brainId = document.brainId,
            brainDisplayName = brainName,
            text = text,
            source = CitationSource(document.documentId, document.versionId, document.displayName, range),
            isPrimaryMatch = false,
            contributingUnitIds = summary.sourceUnitIds,
        )
    }

    /**
     * Derives one [SourceRange] covering [group]: its PDF pages when every unit has a page, otherwise
     * the span of its markdown line ranges, otherwise the span of its paragraph ranges. Returns null
     * when none of these is available.
     */
    private fun groupRange(group: List<AddressableUnit>, ranges: Map<UnitId, SourceRange>): SourceRange? {
        val pages = group.mapNotNull { it.pageNumber }
        // Only a group where every unit has a page is cited by page. In a mixed group, paged units
        // add nothing here, because only line and paragraph ranges are read from the map below.
        if (pages.isNotEmpty() && pages.size == group.size) return SourceRange.PdfPages(pages.min(), pages.max())
        // Markdown line ranges take precedence; paragraph spans are the fallback.
        val lines = group.mapNotNull { ranges[it.id] as? SourceRange.MarkdownLines }
        if (lines.isNotEmpty()) return SourceRange.MarkdownLines(lines.minOf { it.firstLine }, lines.maxOf { it.lastLine })
        val spans = group.mapNotNull { ranges[it.id] as? SourceRange.Paragraphs }
        if (spans.isEmpty()) return null
        return SourceRange.Paragraphs(spans.minOf { it.firstParagraph }, spans.maxOf { it.lastParagraph })
    }

    /**
     * The [SourceRange] recorded for each of [unitIds], from the unit's PDF page when it has one and
     * otherwise from its line or paragraph locator.
     */
    suspend fun citationRanges(unitIds: Collection<UnitId>): Map<UnitId, SourceRange> {
        // Empty input returns without calling the unit repository.
        if (unitIds.isEmpty()) return emptyMap()
        return rangesFor(units.getUnits(unitIds))
    }

    /** Resolves every unit's [SourceRange], batching the locator lookup for units without a page number. */
    private suspend fun rangesFor(units: List<AddressableUnit>): Map<UnitId, SourceRange> {
        val ranges = HashMap<UnitId, SourceRange>(units.size)
        val needingLocators = ArrayList<UnitId>()
        for (unit in units) {
            val page = unit.pageNumber
            // A paged unit cites its single page and is never looked up in the locator repository.
            if (page != null) ranges[unit.id] = SourceRange.PdfPages(page, page) else needingLocators += unit.id
        }
        // When every unit has a page, the locator repository is not called.
        if (needingLocators.isEmpty()) return ranges
        val byUnit = locators.getLocatorsForUnits(needingLocators)
        for (unitId in needingLocators) {
            // The first locator with a usable extent wins; units without one are left uncitable.
            byUnit[unitId]?.firstNotNullOfOrNull { spanRange(it) }?.let { ranges[unitId] = it }
        }
        return ranges
    }

    /**
     * The [SourceRange] a locator's numeric extent describes, or null when the extent is missing or
     * invalid, or the locator is neither a line nor a paragraph range.
     */
    private fun spanRange(locator: SourceLocator): SourceRange? {
        val first = locator.rangeStart ?: return null
        val last = locator.rangeEnd ?: first
        // Extents are 1-based and inclusive. A missing end means a single line or paragraph, so a
        // start of 4 with no end gives 4..4. Zero or reversed extents are rejected.
        if (first < 1 || last < first) return null
        return when (locator.locatorType) {
            LocatorType.LINE_RANGE -> SourceRange.MarkdownLines(first, last)
            LocatorType.PARAGRAPH_RANGE -> SourceRange.Paragraphs(first, last)
            else -> null
        }
    }

    private companion object {
        const val PARAGRAPH_SEPARATOR = "\n\n"
    }
}
