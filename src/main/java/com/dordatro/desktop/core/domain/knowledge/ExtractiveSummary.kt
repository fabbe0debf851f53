package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.SummaryId
import com.dordatro.desktop.core.domain.ids.UnitId
import java.time.Instant

/** One extractive summary over a set of units. */
data class ExtractiveSummary(
    val id: SummaryId,
    val documentVersionId: DocumentVersionId,
    val unitId: UnitId?,
    val level: SummaryLevel,
    val method: SummaryMethod,
    val text: String,
    val sourceUnitIds: List<UnitId>,
    val sourceHash: String,
    val sentenceCount: Int,
    val summarizerVersion: String,
    val createdAt: Instant,
)
