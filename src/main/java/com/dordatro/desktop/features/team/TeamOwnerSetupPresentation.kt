package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.data.team.PendingOwnerSetup
import com.dordatro.desktop.core.data.team.PendingSetupDetection
import com.dordatro.desktop.ui.Strings

// Maps a detection result onto the plain-English probe state the dialog shows.
internal fun probeOf(detection: PendingSetupDetection): SetupProbe = when (detection) {
    is PendingSetupDetection.SetupAvailable,
    PendingSetupDetection.SetupResumable,
    is PendingSetupDetection.ResumeAvailable,
    -> SetupProbe.Ready

    // Every blocked outcome except Unavailable is fixed as non-retryable; only Unavailable passes
    // its own retryable flag through.
    PendingSetupDetection.None -> SetupProbe.Blocked(
        message = "This account is not the Owner who bought this Team, or the Team is not waiting for setup.",
        retryable = false,
    )
    // Keep this copy in sync with the SETUP_RESUME_BLOCKED text in setupFailureMessage so both
    // paths read the same.
    PendingSetupDetection.ResumeBlocked -> SetupProbe.Blocked(
        message = "The bootstrap was already consumed and cannot be resumed by this local identity, or setup is complete.",
        retryable = false,
    )
    is PendingSetupDetection.Blocked -> SetupProbe.Blocked(
        message = Strings.teamSetupDetectBlocked(detection.code.name),
        retryable = false,
    )
    is PendingSetupDetection.Unavailable -> SetupProbe.Blocked(
        message = "The Team service could not be reached. Nothing was changed; try again.",
        retryable = detection.retryable,
    )
}

/** Projects one [PendingOwnerSetup] onto the presentation-local [PendingTeamUi] row. */
internal fun PendingOwnerSetup.toUi(): PendingTeamUi = PendingTeamUi(
    organizationId = organizationId.value,
    displayName = displayName ?: "Team workspace",
    stateLabel = Strings.teamSetupStateLabel(organizationState),
)

/**
 * Maps an auth failure onto the plain-English copy shown on screen: a retryable
 * failure asks to try again, any other means the user was signed out.
 */
internal fun authFailureMessage(e: AuthException): String = if (e.retryable) {
    "The Team service could not be reached. Nothing was changed; try again."
} else {
    "You were signed out. Sign in again to continue."
}

/** Maps a setup failure code onto the plain-English copy shown on screen. */
internal fun setupFailureMessage(code: TeamSetupErrorCode): String = when (code) {
    // Same copy as a retryable auth failure and an Unavailable probe, so an outage reads
    // identically wherever it surfaces.
    TeamSetupErrorCode.PROVIDER_UNAVAILABLE ->
        "The Team service could not be reached. Nothing was changed; try again."
    // Same copy as a non-retryable auth failure.
    TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE ->
        "You were signed out. Sign in again to continue."
    // Same copy as the ResumeBlocked probe.
    TeamSetupErrorCode.SETUP_RESUME_BLOCKED ->
        "The bootstrap was already consumed and cannot be resumed by this local identity, or setup is complete."
    else -> Strings.teamSetupFailed(code.name)
}
