package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * The aggregated outcome of one extraction run -- what actually happened to the document's text,
 * as numbers rather than prose.
 */
data class ExtractionReport(
    val documentVersionId: DocumentVersionId,
    /** Declared page count, or null when the format does not expose one. */
    val pageCount: Int?,
    val pagesWithText: Int,
    val pagesEmpty: Int,
    val pagesFailed: Int,
    val pagesImagesWithoutText: Int,
    val unitCount: Int,
    val warnings: List<ExtractionWarning>,
) {
    /**
     * True only when no page was fully empty and none failed.
     */
    val isComplete: Boolean get() = pagesEmpty == 0 && pagesFailed == 0

    /**
     * The constructor does not check warnings against MAX_WARNINGS, so any cap must be applied
     * before the report is built.
     */
    companion object {
        /** Cap on warnings kept per run. */
        const val MAX_WARNINGS: Int = 20
    }
}
