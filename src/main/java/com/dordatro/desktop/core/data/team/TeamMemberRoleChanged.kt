/*
 * The result of a role change: the member, the role and the membership version.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamRole

data class TeamMemberRoleChanged(
    val memberId: String,
    val role: TeamRole,
    val membershipVersion: Long,
)
