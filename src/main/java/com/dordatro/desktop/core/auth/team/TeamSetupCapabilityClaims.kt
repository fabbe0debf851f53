package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * Locally readable `setup_capability` claims. Value-equal by construction.
 */
data class TeamSetupCapabilityClaims(
    val principalId: PrincipalId,
    val deviceId: DeviceId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val audience: String,
    /** Epoch milliseconds. */
    val expiresAtMillis: Long,
)
