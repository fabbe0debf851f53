/*
 * Holds one page of team members with seat limit, used and reserved counts, plus an optional
 * nextBefore value.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamMember

data class TeamMembersWirePage(
    val seatLimit: Int,
    val seatsUsed: Int,
    val seatsReserved: Int,
    val members: List<TeamMember>,
    val nextBefore: String?,
)
