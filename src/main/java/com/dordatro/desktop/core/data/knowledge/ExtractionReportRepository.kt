package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport

/**
 * Read port for persisted extraction outcomes.
 */
interface ExtractionReportRepository {

    /**
     * The persisted outcome for one version, or `null` when the version has no stored report.
     */
    suspend fun getReport(versionId: DocumentVersionId): ExtractionReport?

    /**
     * Versions that are candidates for OCR recovery. Unsupported unless an implementation
     * overrides it.
     */
    suspend fun listReadyVersionsWithImagePagesWithoutText(): List<DocumentVersionId> {
        // Throwing rather than returning an empty list keeps an implementation without OCR support
        // from looking like one with no candidates.
        throw IllegalStateException("OCR candidate listing is unsupported")
    }

    /**
     * The persisted report for every report-bearing document in [brainId], keyed by document id —
     * the bulk twin of [getReport].
     */
    suspend fun getReportsForBrain(brainId: BrainId): Map<DocumentId, ExtractionReport>
}
