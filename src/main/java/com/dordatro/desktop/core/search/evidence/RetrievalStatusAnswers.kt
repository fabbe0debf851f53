/*
 * Maps each retrieval status to a fixed user-facing sentence and builds the answer given without a
 * model. localAnswer starts from sentence for the pack's status and appends at most one detail,
 * taken from the first of the pack's warnings that yields any text.
 */
package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import com.dordatro.desktop.core.search.unit.LocatorQuery

/** User-facing sentences for the retrieval statuses. */
object RetrievalStatusAnswers {
    const val NO_INDEXED_MATCH = "I did not find a matching indexed occurrence."
    const val UNIT_UNREADABLE = "Dordatro could not read this source location."
    const val NOT_UNIQUELY_IDENTIFIED = "I could not uniquely identify the file/location."
    const val NOT_AVAILABLE_UNDER_ACCESS = "This source is not available under your current access."

    const val INSUFFICIENT_EVIDENCE = "The available evidence does not support that conclusion."

    fun sentence(status: RetrievalStatus): String = when (status) {
        // OK has no sentence, so it yields an empty base.
        RetrievalStatus.OK -> ""
        RetrievalStatus.NO_INDEXED_MATCH -> NO_INDEXED_MATCH
        RetrievalStatus.UNIT_UNREADABLE -> UNIT_UNREADABLE
        RetrievalStatus.NOT_UNIQUELY_IDENTIFIED -> NOT_UNIQUELY_IDENTIFIED
        RetrievalStatus.NOT_AVAILABLE_UNDER_ACCESS -> NOT_AVAILABLE_UNDER_ACCESS
    }

    /** Every extraction warning except OCR-derived page text counts as unreadable. */
    private fun isUnreadable(kind: ExtractionWarningKind): Boolean =
        kind != ExtractionWarningKind.PAGES_TEXT_FROM_OCR

    /**
     * The no-model answer: the status sentence plus the first warning detail found (which pages
     * of which document could not be read, which candidates an ambiguous name matched, or an
     * out-of-range page/line count).
     */
    fun localAnswer(pack: EvidencePack): String {
        val base = sentence(pack.retrievalStatus)
        // Warnings that yield null are skipped, so a later warning can still supply the detail:
        // OCR-only extraction issues, issues with no first page, out-of-range warnings with no
        // maximum, and other warning kinds.
        val detail = pack.extractionWarnings.firstNotNullOfOrNull { warning ->
            when (warning) {
                is EvidenceWarning.ExtractionIssue -> warning.warning.takeIf { isUnreadable(it.kind) }?.let {
                    // A first page of 3 and a last page of 5 give "pages 3–5". A first page of 4
                    // with a last page of 4 or null gives "page 4". With no first page, this
                    // warning adds nothing.
                    val pages = when {
                        it.firstPage != null && it.lastPage != null && it.firstPage != it.lastPage ->
                            "pages ${it.firstPage}–${it.lastPage}"
                        it.firstPage != null -> "page ${it.firstPage}"
                        else -> null
                    }
                    pages?.let { p -> "${warning.documentDisplayName}: $p could not be read." }
                }
                is EvidenceWarning.LocationOutOfRange -> warning.maximum?.let {
                    // Any locator other than Lines is reported in pages.
                    val unit = if (warning.locator is LocatorQuery.Lines) "lines" else "pages"
                    "${warning.documentDisplayName} has $it $unit."
                }
                is EvidenceWarning.AmbiguousDocument ->
                    "Several documents match that name: ${warning.candidates.joinToString(", ")}."
                else -> null
            }
        }
        // Without a detail, only the status sentence is returned.
        return if (detail == null) base else "$base $detail"
    }
}
