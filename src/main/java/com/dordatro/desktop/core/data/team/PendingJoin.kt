package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState

/**
 * The stored profile of a join this signed-in subject started and has not yet activated, so the
 * join screen resumes polling it. Without a subject there is none.
 */
fun pendingJoinFor(profiles: List<TeamPrincipalProfile>, subject: String?): TeamPrincipalProfile? =
    subject?.let { signedIn ->
        profiles.firstOrNull { it.externalSubjectRef == signedIn && it.workspaceState == TeamWorkspaceState.JOINING }
    }
