/*
 * Decoded enrollment reply: status and syncSpaceId are required, while enrollmentId, nonce and
 * expiresAt default to null when missing.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class AccountEnrollmentResponseDto(
    val status: String,
    val syncSpaceId: String,
    val enrollmentId: String? = null,
    val nonce: String? = null,
    val expiresAt: String? = null,
)
