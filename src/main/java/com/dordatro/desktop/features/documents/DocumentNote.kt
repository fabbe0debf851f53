package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType

/** A structured per-row note for a document. */
sealed interface DocumentNote {
    data class Job(val type: ProcessingJobType) : DocumentNote

    /**
     * Extraction page counts: pages without text and failed pages are kept as separate numbers.
     */
    data class Extraction(
        val pagesWithoutText: Int,
        val pagesFailed: Int,
    ) : DocumentNote
}
