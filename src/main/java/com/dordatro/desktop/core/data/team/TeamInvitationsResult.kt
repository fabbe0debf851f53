/*
 * Lets a caller tell an empty invitation list apart from a failed read: Success may hold no
 * invitations.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamInvitation

/** The outcome of one invitations read: the invitations, or unavailable when they could not be read. */
sealed interface TeamInvitationsResult {
    data class Success(val invitations: List<TeamInvitation>) : TeamInvitationsResult

    data object Unavailable : TeamInvitationsResult
}
