/*
 * Turns Team membership summaries and join error codes into display models and user-facing text.
 * toUi builds the candidate model, and the two message functions explain why a workspace can't be
 * joined, either from a membership summary or from a failed join's error code.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.data.team.TeamJoinErrorCode
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.ui.Strings

/**
 * Maps a membership summary to its display model; a missing name falls back to a generic
 * label and the organization counts as ready only in the "READY" state.
 */
fun TeamMembershipSummary.toUi(): TeamJoinCandidateUi = TeamJoinCandidateUi(
    organizationId = organizationId.value,
    displayName = displayName ?: "Team workspace",
    role = role,
    membershipState = membershipState,
    organizationReady = organizationState == "READY",
    joinable = isJoinable,
)

/**
 * Checks the state first, so any state other than ACTIVE is named in the message; an ACTIVE
 * membership always gets the owner-setup text, the same text ORGANIZATION_NOT_READY gives.
 */
fun notJoinableMessage(membership: TeamMembershipSummary): String =
    if (membership.membershipState != MembershipEffectiveState.ACTIVE) {
        Strings.teamJoinMembershipNotActive(membership.membershipState.name)
    } else {
        "The Team Owner has not finished setting this Team up yet."
    }

/** User-facing copy for a [TeamJoinErrorCode]. */
fun joinFailureMessage(code: TeamJoinErrorCode): String = when (code) {
    // The code carries no actual state, so this branch always names SUSPENDED.
    TeamJoinErrorCode.MEMBERSHIP_NOT_ACTIVE ->
        Strings.teamJoinMembershipNotActive("SUSPENDED")
    TeamJoinErrorCode.ORGANIZATION_NOT_READY ->
        "The Team Owner has not finished setting this Team up yet."
    TeamJoinErrorCode.SIGNED_OUT -> "You were signed out. Sign in again to continue."
    TeamJoinErrorCode.DEVICE_GLOBALLY_REVOKED ->
        "This installation was revoked by its owner and can no longer join any Team."
    TeamJoinErrorCode.PROVIDER_UNAVAILABLE ->
        "The Team service could not be reached. Nothing was changed; try again."
    // Both codes give the same generic message with no detail.
    TeamJoinErrorCode.RESPONSE_INVALID, TeamJoinErrorCode.UNKNOWN -> "Joining failed."
}
