/*
 * Holds one Team workspace candidate in display form and derives whether the owner still has setup
 * left.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamRole

/** One Team workspace candidate, already reduced to display-only values. */
data class TeamJoinCandidateUi(
    val organizationId: String,
    val displayName: String,
    val role: TeamRole,
    val membershipState: MembershipEffectiveState,
    val organizationReady: Boolean,
    val joinable: Boolean,
) {
    /**
     * Recomputed on each read from role and organizationReady; for example, an OWNER with
     * organizationReady false gives true.
     */
    val ownerSetupPending: Boolean get() = role == TeamRole.OWNER && !organizationReady
}
