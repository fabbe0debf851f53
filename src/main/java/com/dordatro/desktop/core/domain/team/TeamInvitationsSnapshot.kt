/*
 * Wraps the list of team invitations in a single snapshot value.
 */
package com.dordatro.desktop.core.domain.team

data class TeamInvitationsSnapshot(
    val invitations: List<TeamInvitation>,
)
