package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.PiiSpan
import com.dordatro.desktop.core.domain.knowledge.PiiState

/** PII spans and per-version detection state. */
interface PiiSpanRepository {
    /**
     * Every span of the version, across all of its units.
     */
    suspend fun getSpansForVersion(versionId: DocumentVersionId): List<PiiSpan>

    /** All PII spans for any of [unitIds], grouped by unit. */
    suspend fun getSpansForUnits(unitIds: Collection<UnitId>): Map<UnitId, List<PiiSpan>>

    /** Replaces the version's spans and stores its detection state. */
    suspend fun replaceSpans(
        versionId: DocumentVersionId,
        spans: List<PiiSpan>,
        state: PiiState,
        detectorVersion: String,
        language: String?,
        languageConfidence: Double?,
    )

    /** Versions whose PII must be detected again for [detectorVersion]. */
    suspend fun listVersionsNeedingDetection(detectorVersion: String): List<DocumentVersionId>

    /** Adds dictionary-origin spans. */
    suspend fun addDictionarySpans(spans: List<PiiSpan>)

    /** Removes a brain's dictionary-origin spans. */
    suspend fun deleteDictionarySpansForBrain(brainId: BrainId)
}
