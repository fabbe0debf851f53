/*
 * Holds seat counts and the member list together as one immutable value.
 */
package com.dordatro.desktop.core.domain.team

data class TeamMembersSnapshot(
    val seatSummary: TeamSeatSummary,
    val members: List<TeamMember>,
)
