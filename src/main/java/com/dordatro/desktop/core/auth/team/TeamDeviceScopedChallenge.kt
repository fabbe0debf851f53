/*
 * Returned by requestChallenge, this scopes a challenge to one principal, organization, sync space
 * and device, together with its nonce and audience.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

class TeamDeviceScopedChallenge(
    val challengeId: String,
    val nonce: ByteArray,
    val audience: String,
    val principalId: PrincipalId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val deviceId: DeviceId,
)
