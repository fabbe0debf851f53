/*
 * Builds a version's extraction report from its units. It picks out and sorts the page units, then
 * sorts them into warning groups by extraction method. The ranges helper turns each group's page
 * numbers into contiguous runs, and the report's counts come from the same page units. Warnings
 * keep a fixed order: unknown page count, failed, empty with images, empty without images, then
 * OCR.
 */
package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import com.dordatro.desktop.core.domain.knowledge.UnitType

/** Derives a document's [ExtractionReport] from the page units of a version. */
object ExtractionReportBuilder {

    fun build(
        versionId: DocumentVersionId,
        canonical: CanonicalDocument,
        units: List<AddressableUnit>,
    ): ExtractionReport {
        // Page units without a page number sort as page 0.
        val pageUnits = units.filter { it.unitType == UnitType.PAGE }.sortedBy { it.pageNumber ?: 0 }
        val paged = pageUnits.isNotEmpty()
        val totalPages = canonical.pages?.size

        val warnings = buildList {
            // This warning is raised only when page units exist but the canonical document has no
            // page list.
            if (paged && totalPages == null) add(ExtractionWarning(ExtractionWarningKind.PAGE_COUNT_UNKNOWN, null, null))

            val failed = pageUnits.filter { it.extractionMethod == ExtractionMethod.FAILED }
            addAll(ranges(failed, ExtractionWarningKind.PAGES_FAILED))

            val empty = pageUnits.filter { it.extractionMethod == ExtractionMethod.EMPTY }
            // Each EMPTY page goes into exactly one of the next two warning kinds, split by
            // hasImages.
            addAll(ranges(empty.filter { it.hasImages }, ExtractionWarningKind.PAGES_IMAGES_WITHOUT_TEXT))
            addAll(ranges(empty.filter { !it.hasImages }, ExtractionWarningKind.PAGES_WITHOUT_TEXT))

            val ocr = pageUnits.filter { it.extractionMethod == ExtractionMethod.OCR }
            addAll(ranges(ocr, ExtractionWarningKind.PAGES_TEXT_FROM_OCR))
        }

        return ExtractionReport(
            documentVersionId = versionId,
            pageCount = totalPages,
            pagesWithText = pageUnits.count { it.isReadable() },
            pagesEmpty = pageUnits.count { it.extractionMethod == ExtractionMethod.EMPTY },
            pagesFailed = pageUnits.count { it.extractionMethod == ExtractionMethod.FAILED },
            pagesImagesWithoutText = pageUnits.count {
                it.extractionMethod == ExtractionMethod.EMPTY && it.hasImages
            },
            unitCount = units.size,
            warnings = warnings.take(20),
        )
    }

    /** Collapses a set of pages into contiguous ranges so one warning covers many pages. */
    private fun ranges(pages: List<AddressableUnit>, kind: ExtractionWarningKind): List<ExtractionWarning> {
        // Pages with no number are dropped. A duplicate number splits a run: 3,3,4 gives 3–3 and
        // 3–4.
        val numbers = pages.mapNotNull { it.pageNumber }.sorted()
        val output = mutableListOf<ExtractionWarning>()
        var start: Int? = null
        var previous: Int? = null
        for (n in numbers) {
            if (start == null) {
                start = n
            } else if (n != previous!! + 1) {
                output.add(ExtractionWarning(kind, start, previous))
                start = n
            }
            previous = n
        }
        // An empty list yields no warnings.
        if (start != null) output.add(ExtractionWarning(kind, start, previous))
        return output
    }
}
