/*
 * Holds one page of invitations together with a nullable nextBefore value.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamInvitation

data class TeamInvitationsWirePage(
    val invitations: List<TeamInvitation>,
    val nextBefore: String?,
)
