package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamRole

/**
 * A Team member row.
 */
data class TeamMemberRow(
    val key: String,
    val email: String,
    val role: TeamRole,
    val effectiveState: MembershipEffectiveState,
    val providerStatus: ProviderSyncStatus,
    val deviceCount: Int,
    val seatConsumption: SeatConsumption,
    /** Membership id; null when unknown. */
    val memberId: String? = null,
    /** Membership version. 0 = unknown → role changes unavailable. */
    val membershipVersion: Long = 0,
    /** Whether this member can be removed. */
    val removeAvailable: Boolean = false,
) {
    /**
     * Any status other than Synced counts here, not just failures.
     */
    val hasProviderAttention: Boolean
        get() = providerStatus !is ProviderSyncStatus.Synced

    /**
     * REMOVED is itself not ACTIVE, so the !removed check is what keeps removed members out,
     * whatever their provider status.
     */
    val needsAttention: Boolean
        get() = !removed && (hasProviderAttention || effectiveState != MembershipEffectiveState.ACTIVE)

    val removed: Boolean
        get() = effectiveState == MembershipEffectiveState.REMOVED

    /**
     * Whether this member's role can be changed — only with a membership id + known version, when the member is not the
     * owner, and when the membership is active.
     */
    val roleChangeAvailable: Boolean
        get() = memberId != null && membershipVersion >= 1 &&
            role != TeamRole.OWNER && effectiveState == MembershipEffectiveState.ACTIVE
}
