/*
 * Suspend contract for reading a document version's extractive summaries (all, per section, or the
 * single nullable document summary), replacing them under a summarizer version string, and listing
 * versions that need summaries for such a string.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.ExtractiveSummary

/**
 * Storage seam for document summaries.
 */
interface SummaryRepository {
    suspend fun getSummariesForVersion(versionId: DocumentVersionId): List<ExtractiveSummary>
    suspend fun getSectionSummaries(versionId: DocumentVersionId, sectionIds: Collection<UnitId>): List<ExtractiveSummary>
    suspend fun getDocumentSummary(versionId: DocumentVersionId): ExtractiveSummary?
    suspend fun replaceSummaries(
        versionId: DocumentVersionId,
        summaries: List<ExtractiveSummary>,
        summarizerVersion: String,
    )
    /**
     * Takes the same kind of summarizerVersion string that is passed to replaceSummaries.
     */
    suspend fun listVersionsNeedingSummaries(summarizerVersion: String): List<DocumentVersionId>
}
