/*
 * Defines roster access for an organization: a live flow of member snapshots, role changes and
 * removals that take an expected membership version, and a one-shot read. That read maps admin or
 * session refusals to Unavailable.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface TeamMembersRepository {

    fun observeMembers(organizationId: OrganizationId): Flow<TeamMembersSnapshot>

    suspend fun changeRole(
        organizationId: OrganizationId,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged

    /**
     * The default body throws UnsupportedOperationException, so an implementation that does not
     * override it rejects every removal instead of returning Refused.
     */
    suspend fun remove(
        organizationId: OrganizationId,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval =
        throw UnsupportedOperationException("member removal unavailable")

    /**
     * One read of the roster: the first snapshot of [observeMembers], or [TeamMembersResult.Unavailable]
     * when the Team service or the Team session refuses it.
     */
    suspend fun members(organizationId: OrganizationId): TeamMembersResult =
        try {
            // Unlike invitations(), this wraps the whole snapshot rather than one field of it.
            TeamMembersResult.Success(observeMembers(organizationId).first())
        } catch (e: TeamAdminException) {
            TeamMembersResult.Unavailable
        } catch (e: TeamSessionException) {
            TeamMembersResult.Unavailable
        }
}
