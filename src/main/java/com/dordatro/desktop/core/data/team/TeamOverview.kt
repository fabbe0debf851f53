/*
 * Summarizes a team: organization and billing states as strings, caller role, member count, seat
 * counts, and revocationEnabled (false by default).
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamRole

data class TeamOverview(
    val organizationState: String,
    val billingState: String,
    val role: TeamRole,
    val memberCount: Long,
    val seats: TeamSeatCounts,
    val revocationEnabled: Boolean = false,
)
