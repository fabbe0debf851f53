/*
 * Carries the identity, version, audience, family and expiry fields of a team sync capability as
 * an immutable data class, so equal values compare equal.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

data class TeamSyncCapabilityClaims(
    val principalId: PrincipalId,
    val deviceId: DeviceId,
    val syncSpaceId: SyncSpaceId,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val audience: String,
    val family: String,
    val expiresAtMillis: Long,
)
