/*
 * Public holder of eight nullable claims; unlike TeamControlClaims, callers must pass every field,
 * including both version fields.
 */
package com.dordatro.desktop.core.network.auth

data class TeamSyncClaims(
    val deviceId: String?,
    val principalId: String?,
    val syncSpaceId: String?,
    val audience: String?,
    val family: String?,
    val expiresAtEpochSeconds: Long?,
    val membershipVersion: Long?,
    val deviceAuthorizationVersion: Long?,
)
