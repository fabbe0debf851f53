package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile

/**
 * Result of registering a team workspace: the workspace id, its resolved team profile,
 * and whether the workspace was newly created.
 */
data class TeamWorkspaceRegistration(
    val workspaceId: WorkspaceId,
    val profile: TeamPrincipalProfile,
    val created: Boolean,
)
