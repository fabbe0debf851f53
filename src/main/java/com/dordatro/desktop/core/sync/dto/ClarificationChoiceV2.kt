/*
 * Holds one clarification choice as a serializable record pointing at a referenced item.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * When decoding, missing documentVersionId or sourceRevisionId fields become null, and every other
 * field must be present.
 */
@Serializable
data class ClarificationChoiceV2(
    val position: Int,
    val choiceId: String,
    val referenceKind: String,
    val referenceId: String,
    val documentVersionId: String? = null,
    val sourceRevisionId: String? = null,
    val alias: String,
    val displaySnapshot: String,
)
