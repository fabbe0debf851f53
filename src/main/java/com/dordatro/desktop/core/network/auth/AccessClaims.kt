package com.dordatro.desktop.core.network.auth

/**
 * The access-token claims kept for auth decisions and logging.
 */
internal data class AccessClaims(
    val subject: String?,
    val sessionId: String?,
    val organizationId: String?,
    val expiresAtEpochSeconds: Long?,
)
