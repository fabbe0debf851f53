/*
 * Serves team membership for the single organization that the session binding is tied to, by
 * calling an admin endpoint with a control token from the control session. Each public method
 * first rejects any other organization id, then gets a token for the binding and passes it to the
 * endpoint. Listing pages backward through members and emits one combined snapshot. Role changes
 * and removals forward the caller's expected membership version unchanged.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.domain.team.TeamSeatSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class EndpointTeamMembersRepository(
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val endpoint: TeamAdminEndpoint,
) : TeamMembersRepository {
    /**
     * Cold flow: nothing is checked or fetched until it is collected, and each collection repeats
     * the whole paging and emits one snapshot at the end.
     */
    override fun observeMembers(organizationId: OrganizationId): Flow<TeamMembersSnapshot> = flow {
        require(organizationId == binding.organizationId) { "organization mismatch" }
        var before: String? = null
        val members = mutableListOf<TeamMember>()
        var summary = TeamSeatSummary(organizationId, 0, 0, 0)
        var pages = 0
        // Follow the "before" cursor until the endpoint returns none or the page cap is reached.
        while (pages < MAX_PAGES) {
            // A token is requested for each page, so every request uses whatever the control
            // session returns at that moment.
            val token = controlSession.controlToken(binding)
            val page = endpoint.members(token, PAGE_SIZE, before)
            // Replaced on every page, so the emitted seat counts come from the last page read.
            summary = TeamSeatSummary(
                organizationId = organizationId,
                limit = page.seatLimit,
                used = page.seatsUsed,
                reserved = page.seatsReserved,
            )
            members += page.members
            before = page.nextBefore ?: break
            // Counted only after a cursor is found. At 100 pages of 100, the loop stops with up to
            // 10,000 members even if a cursor remains.
            pages++
        }
        emit(TeamMembersSnapshot(summary, members))
    }

    override suspend fun changeRole(
        organizationId: OrganizationId,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged {
        // A mismatch throws IllegalArgumentException before any token is requested.
        require(organizationId == binding.organizationId) { "organization mismatch" }
        val token = controlSession.controlToken(binding)
        return endpoint.changeMemberRole(token, memberId, desiredRole, expectedMembershipVersion)
    }

    override suspend fun remove(
        organizationId: OrganizationId,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval {
        require(organizationId == binding.organizationId) { "organization mismatch" }
        val token = controlSession.controlToken(binding)
        return endpoint.removeMember(token, memberId, expectedMembershipVersion)
    }

    private companion object {
        const val PAGE_SIZE = 100
        const val MAX_PAGES = 100
    }
}
