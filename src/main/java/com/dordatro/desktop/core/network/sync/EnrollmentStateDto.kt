package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * Enrollment state; only [state] is required, the other fields default to null.
 */
@Serializable
data class EnrollmentStateDto(
    val state: String,
    val nonce: String? = null,
    val expiresAt: String? = null,
    val targetDevice: EnrollmentTargetDeviceDto? = null,
)
