/*
 * Immutable result of creating a team invitation, pairing the invitee's email, role and expiry
 * with the seat limit and the used and reserved seat counts.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamRole
import java.time.Instant

data class TeamInvitationCreated(
    val invitationId: String,
    val email: String,
    val role: TeamRole,
    val expiresAt: Instant,
    val seatLimit: Int,
    val seatsUsed: Int,
    val seatsReserved: Int,
)
