package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * A source passage for one `(versionId, sourceRevisionId, unitId)`,
 * carrying its exact text and the span occurrences it covers.
 */
public data class EvidenceItem internal constructor(
    val label: String,
    val versionId: DocumentVersionId,
    val sourceRevisionId: String,
    val unitId: UnitId,
    val charStart: Int,
    val charEnd: Int,
    val exactText: String,
    val contentHash: String,
    val occurrences: List<SpanOccurrence>,
) {
    /** The stable kind of this evidence item. */
    val kind: String get() = KIND_RAW_SOURCE_PASSAGE

    /** The exact text an occurrence covers, sliced from this item's span. */
    fun textOf(occurrence: SpanOccurrence): String =
        exactText.substring(occurrence.charStart - charStart, occurrence.charEnd - charStart)

    public companion object {
        // [kind] returns this for every item. It is not a constructor property, so it takes no
        // part in equals, hashCode or copy.
        public const val KIND_RAW_SOURCE_PASSAGE: String = "RAW_SOURCE_PASSAGE"
    }
}
