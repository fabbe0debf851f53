package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

/**
 * In-memory fake transport for the member-mutation seams. It echoes the result shapes back at the
 * call site and publishes the resulting state through `observeMembers`.
 */
class FakeTeamMembersRepository(
    initial: TeamMembersSnapshot,
) : TeamMembersRepository {

    val snapshot: MutableStateFlow<TeamMembersSnapshot> = MutableStateFlow(initial)

    /** When set, `observeMembers` fails fast with this throwable. */
    var failWith: Throwable? = null

    /** Every `changeRole` call, as (memberId, desiredRole, expectedMembershipVersion). */
    val roleChanges: MutableList<Triple<String, TeamRole, Long>> = mutableListOf()
    /** When set, `changeRole` throws this instead of mutating (to model a transport/gate error). */
    var failRoleChangeWith: Throwable? = null

    /** Every `remove` call, as (memberId, expectedMembershipVersion). */
    val removals: MutableList<Pair<String, Long>> = mutableListOf()
    /** When set, `remove` returns this instead of the default success (to model stale/gate/transport). */
    var removalOutcome: TeamMemberRemoval? = null

    /**
     * failWith is read when this is called, but the error only surfaces once the returned flow is
     * collected.
     */
    override fun observeMembers(organizationId: OrganizationId): Flow<TeamMembersSnapshot> =
        failWith?.let { flow { throw it } } ?: snapshot

    override suspend fun changeRole(
        organizationId: OrganizationId,
        memberId: String,
        desiredRole: TeamRole,
        expectedMembershipVersion: Long,
    ): TeamMemberRoleChanged {
        // Recorded before the failure check, so failed calls still appear in `roleChanges`.
        roleChanges.add(Triple(memberId, desiredRole, expectedMembershipVersion))
        failRoleChangeWith?.let { throw it }

        // Apply the role and bump the targeted member's version so a follow-up refresh reflects the mutation.
        snapshot.value = snapshot.value.copy(
            members = snapshot.value.members.map { member ->
                if (member.memberId == memberId) {
                    // The new version comes from the caller's expected version, not the stored
                    // one, and a mismatch is not rejected: expected 3 gives 4 even if the member
                    // holds 7.
                    member.copy(role = desiredRole, membershipVersion = expectedMembershipVersion + 1)
                } else {
                    member
                }
            },
        )
        // An unknown memberId leaves the snapshot untouched but still returns this result.
        return TeamMemberRoleChanged(
            memberId = memberId,
            role = desiredRole,
            membershipVersion = expectedMembershipVersion + 1,
        )
    }

    override suspend fun remove(
        organizationId: OrganizationId,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval {
        removals.add(memberId to expectedMembershipVersion)
        // A configured outcome is returned without touching the snapshot, though the call is still
        // recorded in `removals`.
        removalOutcome?.let { return it }

        // Default success: the member is marked REMOVED, seat consumption drops to NONE, and
        // membershipVersion advances by two.
        snapshot.value = snapshot.value.copy(
            members = snapshot.value.members.map { member ->
                if (member.memberId == memberId) {
                    // For example, expected version 3 gives the removed member version 5, matching
                    // the returned result.
                    member.copy(
                        effectiveState = MembershipEffectiveState.REMOVED,
                        seatConsumption = SeatConsumption.NONE,
                        membershipVersion = expectedMembershipVersion + 2,
                    )
                } else {
                    member
                }
            },
        )
        return TeamMemberRemoval.Removed(membershipVersion = expectedMembershipVersion + 2)
    }
}
