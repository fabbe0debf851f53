/*
 * Holds the claims of a team control token: the identities it is bound to, version counters,
 * audience, expiry and jti.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * requireBinding checks only the organization, sync space and principal against a session binding.
 */
data class TeamControlTokenClaims(
    val principalId: PrincipalId,
    val deviceId: DeviceId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val audience: String,
    val expiresAtMillis: Long,
    val jti: String,
)
