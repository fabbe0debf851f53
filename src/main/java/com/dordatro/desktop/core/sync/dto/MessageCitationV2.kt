/*
 * Holds one serializable message citation: its ordinal and label, the brain and document ids with
 * display names snapshotted at citing time, and a source range given as type and data strings.
 * Because anchors has a default, kotlinx.serialization can decode payloads that lack that field.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

// v2 form: the v1 DTO fields kept intact + an `anchors` list.

@Serializable
data class MessageCitationV2(
    val ordinal: Int,
    val sourceLabel: String,
    val brainId: String,
    val brainDisplayNameSnapshot: String,
    val documentId: String,
    val documentVersionId: String,
    val documentDisplayNameSnapshot: String,
    val sourceRangeType: String,
    val sourceRangeData: String,
    val anchors: List<CitationAnchorV2> = emptyList(),
) {
    /**
     * fromV1 copies every v1 field across by name, so the two classes must keep matching field
     * names and types.
     */
    companion object {
        // v1 -> v2 upcast leaves anchors empty.
        fun fromV1(v1: MessageCitationV1): MessageCitationV2 = MessageCitationV2(
            ordinal = v1.ordinal,
            sourceLabel = v1.sourceLabel,
            brainId = v1.brainId,
            brainDisplayNameSnapshot = v1.brainDisplayNameSnapshot,
            documentId = v1.documentId,
            documentVersionId = v1.documentVersionId,
            documentDisplayNameSnapshot = v1.documentDisplayNameSnapshot,
            sourceRangeType = v1.sourceRangeType,
            sourceRangeData = v1.sourceRangeData,
        )
    }
}
