/*
 * Serializable request body for an enrollment approval, carrying only a signature string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class ApproveEnrollmentRequestDto(
    val signature: String,
)
