package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole

import kotlinx.coroutines.flow.Flow

interface TeamMembersRepository {

    fun observeMembers(organizationId: String): Flow<TeamMembersSnapshot>

    suspend fun changeRole(
        organizationId: String,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged

    suspend fun remove(
        organizationId: String,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval =
        throw UnsupportedOperationException("member removal unavailable")
}
