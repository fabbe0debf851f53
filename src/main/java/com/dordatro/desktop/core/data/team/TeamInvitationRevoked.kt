/*
 * Immutable result of revoking a team invitation: its id and a changed flag.
 */
package com.dordatro.desktop.core.data.team

data class TeamInvitationRevoked(
    val invitationId: String,
    val changed: Boolean,
)
