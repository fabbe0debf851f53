/*
 * Renders the lock screen for a Team the user cannot open, and maps each lock reason to its text
 * and retry rule. TeamLockedScreen takes its heading from teamLockedTitle and its body from
 * teamLockedBody, and shows the retry button only when canChange returns true for the reason. The
 * caller owns the checking flag and the retry callback; this screen only reflects them.
 */
package com.dordatro.desktop.features.team

import androidx.compose.runtime.Composable
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.StepActions
import com.dordatro.desktop.ui.components.StepBody
import com.dordatro.desktop.ui.components.StepHeading
import com.dordatro.desktop.ui.components.TeamFlowFrame
import com.dordatro.desktop.ui.design.DordatroGlyphs

/**
 * Lock screen for an inaccessible Team. "Check Again" is offered only when the reason can change (awaiting approval,
 * paused access, unavailability) — never for device-blocked / no-longer-member / leaving.
 */
@Composable
fun TeamLockedScreen(
    teamName: String?,
    reason: TeamLockReason,
    checking: Boolean,
    onCheckAgain: () -> Unit,
    onBack: () -> Unit,
) {
    // A null teamName falls back to a generic label, so the frame title is never empty.
    val name = teamName ?: "This Team"
    TeamFlowFrame(glyph = DordatroGlyphs.lock, title = name, subtitle = null, steps = emptyList(), description = "", stepKey = reason) {
        StepHeading(teamLockedTitle(reason))
        StepBody(teamLockedBody(reason))
        StepActions {
            // While checking is true, the label switches to "Checking…" and the button is
            // disabled, so the caller must clear checking to re-enable it.
            if (reason.canChange()) PageButton(if (checking) "Checking…" else "Check Again", onCheckAgain, style = PageButtonStyle.Primary, enabled = !checking)
            PageButton("Back", onBack)
        }
    }
}

/**
 * There is no else branch, so adding a TeamLockReason value fails to compile here until it is
 * classified.
 */
fun TeamLockReason.canChange(): Boolean = when (this) {
    TeamLockReason.AWAITING_APPROVAL, TeamLockReason.ACCESS_PAUSED, TeamLockReason.UNAVAILABLE -> true
    TeamLockReason.DEVICE_BLOCKED, TeamLockReason.NO_LONGER_MEMBER, TeamLockReason.LEAVING -> false
}

/**
 * Some titles are inline literals and others come from Strings, such as the device-blocked title.
 */
fun teamLockedTitle(reason: TeamLockReason): String = when (reason) {
    TeamLockReason.AWAITING_APPROVAL -> "Waiting for approval"
    TeamLockReason.ACCESS_PAUSED -> "Access paused"
    TeamLockReason.UNAVAILABLE -> "This Team can’t open right now"
    TeamLockReason.DEVICE_BLOCKED -> Strings.teamLockedBlockedTitle()
    TeamLockReason.NO_LONGER_MEMBER -> "No longer in this Team"
    TeamLockReason.LEAVING -> "Leaving this Team"
}

fun teamLockedBody(reason: TeamLockReason): String = when (reason) {
    TeamLockReason.AWAITING_APPROVAL -> Strings.teamLockedAwaitingBody()
    TeamLockReason.ACCESS_PAUSED -> "Your access to this Team is paused. Ask a Team admin."
    TeamLockReason.UNAVAILABLE -> Strings.teamLockedUnavailableBody()
    TeamLockReason.DEVICE_BLOCKED -> Strings.teamLockedBlockedBody()
    TeamLockReason.NO_LONGER_MEMBER -> "You no longer have access to this Team."
    TeamLockReason.LEAVING -> "Dordatro is finishing leaving this Team."
}
