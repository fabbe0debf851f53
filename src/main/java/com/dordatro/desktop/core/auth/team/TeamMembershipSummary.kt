/*
 * Holds one principal's membership in an organization and its sync space: role, effective
 * membership state, version and organization status, from which it derives whether the membership
 * can be joined.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamRole

data class TeamMembershipSummary(
    val organizationId: OrganizationId,
    val providerOrganizationRef: String,
    val syncSpaceId: SyncSpaceId,
    val principalId: PrincipalId,
    val role: TeamRole,
    val membershipState: MembershipEffectiveState,
    val membershipVersion: Long,
    val organizationState: String,
    val entitlementStatus: String,
    val displayName: String?
) {
    /**
     * True only when the membership is ACTIVE and the organization state string equals READY
     * exactly, so a member in any other state, or an organization in any other state, yields
     * false.
     */
    val isJoinable: Boolean
        get() = membershipState == MembershipEffectiveState.ACTIVE &&
            organizationState == ORGANIZATION_READY

    companion object {
        const val ORGANIZATION_READY = "READY"
    }
}
