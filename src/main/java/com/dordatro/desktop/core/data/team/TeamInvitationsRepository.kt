package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamInvitationsSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole

import kotlinx.coroutines.flow.Flow

interface TeamInvitationsRepository {

    /**
     * Emits snapshots for one organization; invite and revoke return their own result types, not a
     * snapshot.
     */
    fun observeInvitations(organizationId: String): Flow<TeamInvitationsSnapshot>

    suspend fun invite(
        organizationId: String,
        email: String,
        role: TeamRole,
    ): TeamInvitationCreated

    suspend fun revoke(
        organizationId: String,
        invitationId: String,
    ): TeamInvitationRevoked
}
