/*
 * Turns the built units of one document version into citation locators, which the build entry
 * point does by switching on each unit's type. Paragraph units are grouped by page first, so each
 * PAGE unit can scan its own paragraphs' text for Bates-shaped tokens. Every locator goes through
 * the deterministic id factory, keyed by unit id, locator type and normalized value.
 * Pattern-scanned tokens are marked DETECTED, with confidence below the 1.0 used for PARSED
 * values.
 */
package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.ids.LocatorId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.LocatorOrigin
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.LocatorValues
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.domain.knowledge.UnitType

/**
 * Addressable citation handles per unit. PAGE units carry the physical page
 * index plus, when distinct, the page label; Bates-shaped tokens on the first
 * or last lines of a page are DETECTED, at reduced confidence when not on the
 * outermost line. Section and paragraph units get PARSED heading paths and
 * ranges. Every value records its range and origin. Locator ids are deterministic.
 */
internal object LocatorBuilder {
    private const val PARSED_CONFIDENCE = 1.0
    private const val BATES_EDGE_CONFIDENCE = 0.9
    private const val BATES_NEAR_EDGE_CONFIDENCE = 0.8
    /**
     * Number of lines counted from each end of a page's text that are scanned for Bates tokens.
     */
    private const val EDGE_LINES = 2

    // 2–6 capital letters, optional hyphen/space, 4–10 digits: AB-00012345.
    val BATES_PATTERN = Regex("""\b[A-Z]{2,6}[- ]?\d{4,10}\b""")

    internal fun build(units: List<BuiltUnit>): List<SourceLocator> {
        // Only paragraphs that carry a page number can feed Bates detection; other paragraphs
        // still get their own range locators below.
        val paragraphsByPage = units
            .filter { it.unit.unitType == UnitType.PARAGRAPH && it.unit.pageNumber != null }
            .groupBy { it.unit.pageNumber!! }
        return units.flatMap { built ->
            val unit = built.unit
            when (unit.unitType) {
                // A page with no paragraphs gets an empty list, so it can still yield page-number
                // and label locators but no Bates ones.
                UnitType.PAGE -> pageLocators(built, paragraphsByPage[unit.pageNumber].orEmpty())
                UnitType.SECTION -> {
                    // Section locators carry no numeric range; both range bounds are passed as
                    // null.
                    val raw = LocatorValues.headingPath(built.headingPath)
                    listOf(
                        parsed(unit, LocatorType.HEADING_PATH, raw, LocatorValues.normalize(raw), null, null),
                    )
                }
                UnitType.PARAGRAPH -> when (val anchor = built.anchor) {
                    is SourceAnchor.MarkdownAnchor -> {
                        val raw = "${anchor.lineStart}-${anchor.lineEnd}"
                        listOf(parsed(unit, LocatorType.LINE_RANGE, raw, raw, anchor.lineStart, anchor.lineEnd))
                    }
                    is SourceAnchor.ParagraphAnchor -> {
                        val raw = "${anchor.paragraphStart}-${anchor.paragraphEnd}"
                        listOf(parsed(unit, LocatorType.PARAGRAPH_RANGE, raw, raw, anchor.paragraphStart, anchor.paragraphEnd))
                    }
                    is SourceAnchor.PdfAnchor ->
                        built.rows?.let { rows ->
                            val raw = "${rows.first}-${rows.last}"
                            // Only a PdfAnchor paragraph with rows yields a SHEET_RANGE. Rows 4..9
                            // give the value "4-9" with range 4 to 9, and null rows yield nothing.
                            listOf(parsed(unit, LocatorType.SHEET_RANGE, raw, raw, rows.first, rows.last))
                        } ?: emptyList()
                    null -> emptyList()
                }
                else -> emptyList()
            }
        }
    }

    private fun pageLocators(built: BuiltUnit, paragraphs: List<BuiltUnit>): List<SourceLocator> {
        val unit = built.unit
        // A PAGE unit without a page number produces no locators at all.
        val page = unit.pageNumber ?: return emptyList()
        val locators = mutableListOf(
            parsed(unit, LocatorType.PAGE_PHYSICAL, page.toString(), page.toString(), page, page),
        )
        // The label is dropped when it is blank or just repeats the physical number. Page 3
        // labelled "3" adds nothing, while "iii" adds a PAGE_LABEL.
        val label = built.pageLabel?.trim()
            ?.takeIf { it.isNotEmpty() && it != page.toString() }
        if (label != null) {
            locators += parsed(unit, LocatorType.PAGE_LABEL, label, LocatorValues.normalize(label), page, page)
        }
        val lines = paragraphs.flatMap { it.unit.text.lines() }.map { it.trim() }.filter { it.isNotEmpty() }
        // Takes the head and tail lines with their positions in the full list, and distinctBy
        // removes the overlap on short pages. With 3 lines this gives indices 0, 1 and 2. With 1
        // line it gives index 0 once.
        val edgeLines = (lines.take(EDGE_LINES).withIndex() +
                lines.takeLast(EDGE_LINES).withIndex().map { IndexedValue(lines.size - minOf(EDGE_LINES, lines.size) + it.index, it.value) })
            .distinctBy { it.index }
        val seen = mutableSetOf<String>()
        for (indexed in edgeLines) {
            for (match in BATES_PATTERN.findAll(indexed.value)) {
                val normalized = LocatorValues.normalize(match.value)
                if (!seen.add(normalized)) continue
                // On five lines, indices 0 and 4 score 0.9, while 1 and 3 score 0.8.
                val atEdge = indexed.index == 0 || indexed.index == lines.lastIndex
                locators += SourceLocator(
                    id = LocatorId.deterministic(unit.id.value, LocatorType.BATES, normalized),
                    documentVersionId = unit.documentVersionId,
                    unitId = unit.id,
                    locatorType = LocatorType.BATES,
                    rawValue = match.value,
                    normalizedValue = normalized,
                    rangeStart = page,
                    rangeEnd = page,
                    confidence = if (atEdge) BATES_EDGE_CONFIDENCE else BATES_NEAR_EDGE_CONFIDENCE,
                    origin = LocatorOrigin.DETECTED,
                )
            }
        }
        return locators
    }

    /**
     * Builds a locator at full confidence with PARSED origin. Callers pass the same raw and
     * normalized text when no normalization is needed.
     */
    private fun parsed(
        unit: AddressableUnit,
        type: LocatorType,
        raw: String,
        normalized: String,
        rangeStart: Int?,
        rangeEnd: Int?,
    ) = SourceLocator(
        id = LocatorId.deterministic(unit.id.value, type, normalized),
        documentVersionId = unit.documentVersionId,
        unitId = unit.id,
        locatorType = type,
        rawValue = raw,
        normalizedValue = normalized,
        rangeStart = rangeStart,
        rangeEnd = rangeEnd,
        confidence = PARSED_CONFIDENCE,
        origin = LocatorOrigin.PARSED,
    )
}
