/*
 * Maps team domain objects to UI rows and seat summaries, and defines a fixed set of three
 * membership states.
 */
@file:JvmName("TeamMembersViewModelKt")

package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamInvitation
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamSeatSummary

/**
 * Any state not listed here is not in the set.
 */
internal val REMOVABLE_STATES: Set<MembershipEffectiveState> = setOf(
    MembershipEffectiveState.ACTIVE,
    MembershipEffectiveState.SUSPENDED,
    MembershipEffectiveState.IDENTITY_INACTIVE,
)

/**
 * The domain limit, used and reserved carry over unchanged.
 */
internal fun TeamSeatSummary.toUi() = SeatSummaryUi(used = used, limit = limit, reserved = reserved)

/**
 * removeAvailable is the only computed field. The default predicate makes it false for every
 * member, so pass a check such as TeamMemberRemovableRef to offer removal. The principal id's
 * value becomes the row key.
 */
internal fun TeamMember.toRow(removable: (TeamMember) -> Boolean = { false }) = TeamMemberRow(
    key = principalId.value,
    email = verifiedEmail,
    role = role,
    effectiveState = effectiveState,
    providerStatus = providerStatus,
    deviceCount = deviceCount,
    seatConsumption = seatConsumption,
    memberId = memberId,
    membershipVersion = membershipVersion,
    removeAvailable = removable(this),
)

/**
 * Invitation rows are keyed by the invitation id itself and carry no remove flag.
 */
internal fun TeamInvitation.toRow() = TeamInvitationRow(
    key = invitationId,
    email = email,
    role = role,
    status = status,
    providerStatus = providerStatus,
    expiresAt = expiresAt,
)
