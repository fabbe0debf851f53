/*
 * Immutable member snapshot holding identity, role, membership and provider states, device count
 * and seat use. memberId defaults to null and membershipVersion to zero.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

data class TeamMember(
    val principalId: PrincipalId,
    val verifiedEmail: String,
    val role: TeamRole,
    val effectiveState: MembershipEffectiveState,
    val providerStatus: ProviderSyncStatus,
    val deviceCount: Int,
    val seatConsumption: SeatConsumption,
    val memberId: String? = null,
    val membershipVersion: Long = 0
)
