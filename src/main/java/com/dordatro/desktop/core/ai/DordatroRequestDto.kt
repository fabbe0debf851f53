/*
 * Serializable request metadata: a policy version plus redaction details that may be null.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class DordatroRequestDto(
    val policyVersion: Long,
    val redaction: DordatroRedactionDto?,
)
