package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamDeviceParticipation
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile

/**
 * Device-registration outcome.
 */
sealed interface JoinResult {
    /** Registration succeeded; [workspaceCreated] tells whether a workspace was created with it. */
    data class Registered(
        val workspaceId: WorkspaceId,
        val profile: TeamPrincipalProfile,
        val participation: TeamDeviceParticipation,
        val workspaceCreated: Boolean,
    ) : JoinResult

    /**
     * The device is blocked; [participation] carries the reported participation.
     */
    data class DeviceBlocked(val participation: TeamDeviceParticipation) : JoinResult
}
