/*
 * Defines how an organization's pending Team invitations are read and changed: a live flow of
 * snapshots, invite and revoke calls, and a one-shot read built on that flow. The one-shot read
 * turns admin or session refusals into an Unavailable result instead of an exception.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamInvitationsSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface TeamInvitationsRepository {

    fun observeInvitations(organizationId: OrganizationId): Flow<TeamInvitationsSnapshot>

    suspend fun invite(
        organizationId: OrganizationId,
        email: String,
        role: TeamRole,
    ): TeamInvitationCreated

    suspend fun revoke(
        organizationId: OrganizationId,
        invitationId: String,
    ): TeamInvitationRevoked

    /**
     * One read of the invitations: the first snapshot of [observeInvitations], or
     * [TeamInvitationsResult.Unavailable] when the Team service or the Team session refuses it.
     */
    suspend fun invitations(organizationId: OrganizationId): TeamInvitationsResult =
        try {
            // first() collects only the first snapshot and then cancels the flow. An empty flow
            // throws NoSuchElementException, which is not caught here, and neither is any other
            // exception type besides the two below.
            TeamInvitationsResult.Success(observeInvitations(organizationId).first().invitations)
        } catch (e: TeamAdminException) {
            TeamInvitationsResult.Unavailable
        } catch (e: TeamSessionException) {
            TeamInvitationsResult.Unavailable
        }
}
