package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.team.TeamRole

/**
 * Team administration calls, each authorized by a TeamControlToken: read calls return an overview,
 * audit events, members or invitations, and write calls manage invitations, member roles, member
 * removal and provider operation redrive.
 */
interface TeamAdminEndpoint {
    suspend fun overview(controlToken: TeamControlToken): TeamOverview
    /**
     * The three list calls share a page limit and a nullable before string for paging.
     */
    suspend fun auditEvents(controlToken: TeamControlToken, limit: Int, before: String?): TeamAuditPage
    suspend fun members(controlToken: TeamControlToken, limit: Int, before: String?): TeamMembersWirePage
    suspend fun createInvitation(
        controlToken: TeamControlToken,
        email: String,
        role: TeamRole,
        clientRequestId: String,
    ): TeamInvitationCreated
    suspend fun invitations(controlToken: TeamControlToken, limit: Int, before: String?): TeamInvitationsWirePage
    suspend fun revokeInvitation(controlToken: TeamControlToken, invitationId: String): TeamInvitationRevoked
    suspend fun redriveProviderOperations(controlToken: TeamControlToken): TeamProviderRedrive
    /**
     * Both member mutations send the membership version the caller expects the member to currently
     * have.
     */
    suspend fun changeMemberRole(
        controlToken: TeamControlToken,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged

    /**
     * The default body throws UnsupportedOperationException, so implementations that do not
     * override it reject member removal.
     */
    suspend fun removeMember(
        controlToken: TeamControlToken,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval = throw UnsupportedOperationException("member removal unavailable")
}
