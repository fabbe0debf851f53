/*
 * Carries the inputs needed to request a team device challenge; the organization reference is
 * optional.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class TeamChallengeRequest(
    val workosBearer: String,
    val binding: TeamSessionBinding,
    val deviceId: DeviceId,
    val providerOrganizationRef: String? = null,
)
