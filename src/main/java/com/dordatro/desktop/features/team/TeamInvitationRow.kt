package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.TeamRole
import java.time.Instant

/** One Team invitation as shown in the invitation list, with its provider sync status. */
data class TeamInvitationRow(
        val key: String,
        val email: String,
        val role: TeamRole,
        val status: InvitationStatus,
        val providerStatus: ProviderSyncStatus,
        val expiresAt: Instant,
)
