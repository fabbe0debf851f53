/*
 * Describes one team invitation: invitee email, role, invitation and provider sync statuses, and
 * creation and expiry instants.
 */
package com.dordatro.desktop.core.domain.team

import java.time.Instant

data class TeamInvitation(
    val invitationId: String,
    val email: String,
    val role: TeamRole,
    val status: InvitationStatus,
    val providerStatus: ProviderSyncStatus,
    val createdAt: Instant,
    val expiresAt: Instant,
)
