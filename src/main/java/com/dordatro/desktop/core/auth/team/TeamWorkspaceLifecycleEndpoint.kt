/*
 * Declares suspending calls to list a device's team workspace lifecycle projections from a bearer
 * string, and to leave a team at an expected membership version, yielding a proof.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection

interface TeamWorkspaceLifecycleEndpoint {
    suspend fun lifecycle(subjectBearer: String, deviceId: DeviceId): List<TeamWorkspaceLifecycleProjection>
    suspend fun leave(controlToken: TeamControlToken, expectedMembershipVersion: Long): TeamLeaveProof
}
