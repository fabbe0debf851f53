/*
 * Immutable holder of nine nullable claim fields; the two version fields default to null when a
 * caller omits them.
 */
package com.dordatro.desktop.core.network.auth

internal data class TeamControlClaims(
    val deviceId: String?,
    val principalId: String?,
    val organizationId: String?,
    val syncSpaceId: String?,
    val audience: String?,
    val jti: String?,
    val expiresAtEpochSeconds: Long?,
    val membershipVersion: Long? = null,
    val deviceAuthorizationVersion: Long? = null,
)
