package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.LocatorValues
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.settings.DirectReadConfig

/**
 * The [DirectSourceReader]. Resolves the request to the **version's** addressable units and hands
 * the matching paragraphs back as the content of truth, read off the unit and locator repositories.
 * It consults no vector store and calls no model.
 *
 * **Never fabricates content.** Every path that cannot produce text of truth returns a non-[DirectReadResult.Found]
 * variant instead: out-of-range names the boundary; a heading/label that matches more than
 * one fragment returns the candidates rather than a guessed pick; and a unit that never
 * recorded text — or whose text extraction failed — returns them as [DirectReadResult.Unreadable], an
 * explicit honest empty rather than an empty "found".
 */
public class DefaultDirectSourceReader(
    private val documents: DocumentRepository,
    private val units: UnitRepository,
    private val locators: LocatorRepository,
    private val config: DirectReadConfig,
) : DirectSourceReader {

    override suspend fun read(request: DirectReadRequest): DirectReadResult {
        // An explicit `versionId` is used as given. Only the fallback to the latest version
        // requires the document to be Ready.
        val version = request.versionId ?: currentVersionOf(request) ?: return DirectReadResult.Unavailable
        return when (val query = request.locator) {
            is LocatorQuery.Page -> readPages(version, query.pageNumber, query.pageNumber)
            is LocatorQuery.PageRange -> readPages(version, query.firstPage, query.lastPage)
            is LocatorQuery.HeadingPath -> readHeading(version, query.fragment)
            is LocatorQuery.Lines -> readLines(version, query.firstLine, query.lastLine)
            is LocatorQuery.Label -> readLabel(version, query.value)
        }
    }

    /** The document's current version, or `null` when there is none to read (unknown, or not yet Ready). */
    private suspend fun currentVersionOf(request: DirectReadRequest): DocumentVersionId? {
        val document = documents.getDocument(request.documentId) ?: return null
        return if (document.status == DocumentStatus.Ready) document.latestVersionId else null
    }

    private suspend fun readPages(versionId: DocumentVersionId, first: Int, last: Int): DirectReadResult {
        // Malformed bounds are rejected before the page count is checked, so the boundary reported
        // here can be null.
        if (first < 1 || last < first) return DirectReadResult.OutOfRange(units.getPageCount(versionId))
        // A version with no recorded page count reports no candidates rather than a range.
        val pageCount = units.getPageCount(versionId) ?: return DirectReadResult.NotUniquelyIdentified(emptyList())
        if (last > pageCount) return DirectReadResult.OutOfRange(pageCount)

        val paragraphs = units.getParagraphsOnPages(versionId, first, last).filter { it.text.isNotBlank() }
        if (paragraphs.isEmpty()) {
            // Pages exist (the range is valid), but none carry text.
            // Return the first page's addressable unit as an explicit unreadable result rather
            // than an empty "found".
            val unreadable = units.getPageUnit(versionId, first)
                ?: return DirectReadResult.OutOfRange(pageCount)
            // The extraction method reported is the first page's, even for a multi-page range.
            return DirectReadResult.Unreadable(unreadable, unreadable.extractionMethod)
        }

        // Looks up each page in the range, giving one single-page warning per unreadable page.
        // Pages that did yield text still produce a `Found`, with the gaps named here.
        val warnings = (first..last).mapNotNull { page ->
            units.getPageUnit(versionId, page)?.takeIf { !it.isReadable() }?.let { unit ->
                ExtractionWarning(warningKindFor(unit), page, page)
            }
        }
        return found(paragraphs, warnings)
    }

    private suspend fun readHeading(versionId: DocumentVersionId, fragment: String): DirectReadResult {
        val target = LocatorValues.normalize(fragment)
        // A fragment that normalizes to nothing is never sent to the locator lookups.
        if (target.isEmpty()) return DirectReadResult.NotUniquelyIdentified(emptyList())
        // Exact normalized path first (the most precise reference); only when nothing matches exactly do
        // we fall back to containment, so a partial fragment resolves when — and only when — it is unique.
        val exact = locators.findLocators(versionId, LocatorType.HEADING_PATH, target)
        val candidates = exact.ifEmpty {
            locators.findLocatorsContaining(versionId, LocatorType.HEADING_PATH, target)
        }
        // `singleOrNull` is null for both zero and several candidates, so no match yields
        // `NotUniquelyIdentified` with an empty list.
        val match = candidates.singleOrNull() ?: return DirectReadResult.NotUniquelyIdentified(matches(candidates))

        val paragraphs = units.getParagraphsUnderSection(match.unitId).filter { it.text.isNotBlank() }
        if (paragraphs.isNotEmpty()) return found(paragraphs, emptyList())

        // The heading resolved but nothing readable lives under it (an empty section): name the section
        // itself rather than returning an empty "found".
        val section = units.getUnit(match.unitId) ?: return DirectReadResult.Unavailable
        return DirectReadResult.Unreadable(section, ExtractionMethod.EMPTY)
    }

    private suspend fun readLines(versionId: DocumentVersionId, first: Int, last: Int): DirectReadResult {
        val maxLine = locators.getMaxRangeEnd(versionId, LocatorType.LINE_RANGE)
            ?: return DirectReadResult.NotUniquelyIdentified(emptyList())
        // Only `first` is checked against the last known line. A `last` past it is accepted, and
        // the overlap query returns whatever exists.
        if (first < 1 || last < first || first > maxLine) {
            return DirectReadResult.OutOfRange(maxLine)
        }
        // Return the whole units overlapping the requested range, not an exact slice.
        val overlapping = locators.findLocatorsOverlapping(versionId, LocatorType.LINE_RANGE, first, last)
        // Several line-range locators can point at the same unit, so ids are de-duplicated to
        // avoid repeating a paragraph.
        val resolved = units.getUnits(overlapping.map { it.unitId }.distinct())
        val paragraphs = resolved.filter { it.text.isNotBlank() }
        if (paragraphs.isEmpty()) {
            // No overlapping unit carries text: name the first one as unreadable, or report no match.
            val unreadable = resolved.firstOrNull() ?: return DirectReadResult.NotUniquelyIdentified(emptyList())
            return DirectReadResult.Unreadable(unreadable, unreadable.extractionMethod)
        }
        return found(paragraphs, emptyList())
    }

    private suspend fun readLabel(versionId: DocumentVersionId, value: String): DirectReadResult {
        val target = LocatorValues.normalize(value)
        // Either kind of label resolves to a unique unit; collect both so more than one returns
        // candidates rather than picking silently.
        val candidates = locators.findLocators(versionId, LocatorType.PAGE_LABEL, target) +
            locators.findLocators(versionId, LocatorType.BATES, target)

        // A unique label goes through `readPages`, so it gets the same range checks, warnings and
        // truncation as a page request.
        val match = candidates.singleOrNull()
        if (match != null) {
            val unit = units.getUnit(match.unitId) ?: return DirectReadResult.Unavailable
            // Read exactly the matched page; a unit without a page number is reported as unreadable.
            val page = unit.pageNumber ?: return DirectReadResult.Unreadable(unit, unit.extractionMethod)
            return readPages(versionId, page, page)
        }
        return DirectReadResult.NotUniquelyIdentified(matches(candidates))
    }

    /** Resolves each candidate locator to its unit, for the ambiguous-reference-returns-multiple-matches case. */
    private suspend fun matches(candidates: List<SourceLocator>): List<LocatorMatch> {
        val units = units.getUnits(candidates.map { it.unitId }).associateBy { it.id }
        // Candidates whose unit cannot be loaded are dropped, and the rest keep the candidates'
        // order.
        return candidates.mapNotNull { locator -> units[locator.unitId]?.let { LocatorMatch(it, locator) } }
    }

    /** Renders [paragraphs] into one finding, capped at [DirectReadConfig.maxCharacters]. */
    private fun found(paragraphs: List<AddressableUnit>, warnings: List<ExtractionWarning>): DirectReadResult.Found {
        // The separator counts toward `maxCharacters`.
        val full = paragraphs.joinToString(PARAGRAPH_SEPARATOR) { it.text }
        val cap = config.maxCharacters
        val truncated = full.length > cap
        // Break at the last space within the cap so a passage is never cut mid-word; a passage with no
        // space before the cap breaks hard at it.
        val text = if (truncated) full.take(cap).substringBeforeLast(' ', full.take(cap)) else full
        return DirectReadResult.Found(
            units = paragraphs,
            text = text,
            warnings = warnings,
            truncated = truncated,
        )
    }

    /** Maps a partially-unreadable page unit to the system-reported warning kind naming what was skipped. */
    private fun warningKindFor(unit: AddressableUnit): ExtractionWarningKind = when {
        // The order matters. A failed extraction is reported as failed even when the page also has
        // images.
        unit.extractionMethod == ExtractionMethod.FAILED -> ExtractionWarningKind.PAGES_FAILED
        unit.hasImages -> ExtractionWarningKind.PAGES_IMAGES_WITHOUT_TEXT
        else -> ExtractionWarningKind.PAGES_WITHOUT_TEXT
    }

    private companion object {
        /** The gap between paragraphs inside a multi-paragraph passage. */
        const val PARAGRAPH_SEPARATOR = "\n\n"
    }
}
