package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamDeviceParticipation
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * Outcome of one successful team-device registration. The principal/org/
 * sync space ids are the ones echoed by the server's registration
 * challenge.
 */
data class TeamDeviceRegistration(
    val principalId: PrincipalId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val participation: TeamDeviceParticipation,
)
