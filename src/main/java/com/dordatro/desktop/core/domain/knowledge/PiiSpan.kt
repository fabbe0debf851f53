package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.PiiSpanId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * A located, categorised PII span in a unit's text. [startOffset]/[endOffset] are half-open
 * and must cover at least one character.
 */
data class PiiSpan(
    val id: PiiSpanId,
    val documentVersionId: DocumentVersionId,
    val unitId: UnitId,
    val startOffset: Int,
    val endOffset: Int,
    val category: PiiCategory,
    val detector: PiiDetectorKind,
    val detectorId: String,
    val detectorVersion: String,
    val confidence: Double,
) {
    init {
        // Negative starts and empty or reversed ranges throw IllegalArgumentException; endOffset
        // is exclusive, so one character at offset 3 is 3 to 4.
        require(startOffset >= 0 && endOffset > startOffset) { "a span must cover at least one character" }
    }
}
