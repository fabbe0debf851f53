/*
 * Holds one kotlinx-serializable citation: ordinal, label, brain and document IDs with
 * display-name snapshots, and a source range.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * The range is two plain strings, type and data, and nothing here checks that they agree.
 */
@Serializable
data class MessageCitationV1(
    val ordinal: Int,
    val sourceLabel: String,
    val brainId: String,
    val brainDisplayNameSnapshot: String,
    val documentId: String,
    val documentVersionId: String,
    val documentDisplayNameSnapshot: String,
    val sourceRangeType: String,
    val sourceRangeData: String,
)
