/*
 * Renders the owner's Team setup flow from one TeamOwnerSetupUiState value. The public composable
 * builds a step trail from that state, wraps everything in TeamFlowFrame, and picks exactly one
 * private step composable for the current state. Every user choice leaves as a
 * TeamOwnerSetupAction through onAction. None of the steps replaces the state it was given, so
 * moving to another step depends on the caller passing in a new state. The only local UI state is
 * the selected row in Choosing, which is remembered per state instance. Buttons are enabled from
 * state flags such as probe, busy, canComplete and activating, so an action is offered only when
 * the state allows it.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AckRow
import com.dordatro.desktop.ui.components.CodeBox
import com.dordatro.desktop.ui.components.DoneMark
import com.dordatro.desktop.ui.components.FlowGap
import com.dordatro.desktop.ui.components.FlowNote
import com.dordatro.desktop.ui.components.IntroSteps
import com.dordatro.desktop.ui.components.KitCard
import com.dordatro.desktop.ui.components.KitRow
import com.dordatro.desktop.ui.components.KitText
import com.dordatro.desktop.ui.components.NoteKind
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.PickList
import com.dordatro.desktop.ui.components.PickOption
import com.dordatro.desktop.ui.components.StepActions
import com.dordatro.desktop.ui.components.StepBody
import com.dordatro.desktop.ui.components.StepHeading
import com.dordatro.desktop.ui.components.TeamFlowFrame
import com.dordatro.desktop.ui.components.WorkingLine
import com.dordatro.desktop.ui.components.boldMarked
import com.dordatro.desktop.ui.design.DordatroGlyphs

/**
 * The owner's setup flow over [TeamFlowFrame], one branch per [TeamOwnerSetupUiState]. The frame
 * is given the state's class as its step key.
 */
@Composable
fun TeamOwnerSetupScreen(
    state: TeamOwnerSetupUiState,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    // The trail is computed once from the state, and the subtitle and description are both derived
    // from that same list, so the header and the trail cannot disagree.
    val steps = ownerSetupTrail(state)
    // Passing state::class as stepKey makes the key change only when the state moves to a
    // different subtype; for example, a new Recovery instance with packageSaved flipped keeps the
    // same key.
    TeamFlowFrame(
        glyph = DordatroGlyphs.teamPeople,
        title = "Set up your Team",
        subtitle = trailSubtitle(steps),
        steps = steps,
        description = trailDescription(steps),
        stepKey = state::class,
    ) {
        // Object states are matched by equality and data-carrying states by `is`, which
        // smart-casts state so each branch can read that subtype's fields.
        when (state) {
            TeamOwnerSetupUiState.Loading -> WorkingLine("Getting ready…", FlowGap.none)
            // This branch and the two WorkingLine branches render no buttons, so the user cannot
            // send any action from them.
            TeamOwnerSetupUiState.IdentityNotConfigured ->
                FlowNote(NoteKind.Info, "Dordatro sign-in is not configured in this build.", FlowGap.none)
            is TeamOwnerSetupUiState.SignedOut -> SignedOut(state, onAction)
            is TeamOwnerSetupUiState.Authenticating -> InBrowser(state.signInUrl)
            TeamOwnerSetupUiState.Discovering -> WorkingLine("Looking for your Teams…", FlowGap.none)
            is TeamOwnerSetupUiState.NothingPending -> NothingPending(state, onAction)
            is TeamOwnerSetupUiState.Choosing -> Choosing(state, onAction)
            is TeamOwnerSetupUiState.Confirm -> Confirm(state, onAction)
            is TeamOwnerSetupUiState.Preparing -> Preparing(state.team)
            is TeamOwnerSetupUiState.Recovery -> Recovery(state, onAction)
            is TeamOwnerSetupUiState.Completing -> {
                // Completing reuses the Recovery heading, so the title stays the same while only
                // the body switches to a working line.
                StepHeading("Save your team’s recovery kit")
                WorkingLine("Finishing setup…")
            }
            is TeamOwnerSetupUiState.Ready -> Ready(state, onAction)
            is TeamOwnerSetupUiState.Failed -> Failed(onAction)
            is TeamOwnerSetupUiState.Blocked -> Blocked(state, onAction)
        }
    }
}

/**
 * The sign-in step has two faces: with no error it introduces the setup, and with an error it asks
 * the user to sign in again and shows the message.
 */
@Composable
private fun SignedOut(
    state: TeamOwnerSetupUiState.SignedOut,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    // A null error means nothing has failed yet, so the three-item introduction is shown instead
    // of the retry text.
    if (state.error == null) {
        StepHeading("Set up your Team in Dordatro")
        StepBody("Your team shares one set of documents, so everyone asks the same files and gets the same answers.")
        IntroSteps(
            listOf(
                "Sign in" to "Use the account you bought the Team plan with.",
                Strings.teamflowOwnerIntro2() to "It approves everyone who joins after you.",
                "Save the recovery kit" to Strings.teamflowOwnerIntro3Detail(),
            )
        )
    } else {
        StepHeading("Sign in again")
        StepBody("Sign in with the account that received the Team invitation. Accept the invitation e-mail first, with exactly the invited address.")
        FlowNote(NoteKind.Error, state.error)
    }
    // The same SignIn action is offered in both branches; only the text above it differs.
    StepActions {
        PageButton(
            "Sign In to Continue",
            style = PageButtonStyle.Primary,
            onClick = { onAction(TeamOwnerSetupAction.SignIn) },
        )
    }
    // The link appears only when the state carries a non-null signInUrl.
    state.signInUrl?.let { SignInLink(it) }
}

/** Shown when there is no Team to set up yet. */
@Composable
private fun NothingPending(
    state: TeamOwnerSetupUiState.NothingPending,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    StepHeading("No Team to set up yet")
    StepBody(boldMarked("Buy a Team plan in your browser with **the account you are signed in with here**. Then come back and check again."))
    StepActions {
        PageButton(
            "Buy a Team Plan",
            style = PageButtonStyle.Primary,
            trailingGlyph = DordatroGlyphs.external,
            onClick = { onAction(TeamOwnerSetupAction.CreateTeam) },
        )
        // Retry asks for a fresh check, without changing the state here; a newly bought plan shows
        // up only when a new state arrives.
        PageButton("Check Again", onClick = { onAction(TeamOwnerSetupAction.Retry) })
    }
    // An optional note from the last check is shown as an error, above the standing info note that
    // always appears.
    state.note?.let { FlowNote(NoteKind.Error, it) }
    FlowNote(NoteKind.Info, "Just bought one? It usually appears within a few seconds. You will not be charged twice for checking.")
}

/**
 * Lists the pending Teams first, then the ones that couldn't be created; the first row starts
 * selected. Nothing is created here, the next step asks for confirmation.
 */
@Composable
private fun Choosing(
    state: TeamOwnerSetupUiState.Choosing,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    StepHeading("Which Team do you want to set up?")
    StepBody("Nothing changes until you confirm on the next step.")

    // Each team is paired with whether it is pending; for example, pending [A, B] and failed [C]
    // give [(A, true), (B, true), (C, false)], so failed teams always sort last.
    val rows = state.pending.map { it to true } + state.failed.map { it to false }
    // Keyed on state, so a new Choosing state, for example after Check Again, resets the pick to
    // the first row; when both lists are empty, picked is null.
    var picked by remember(state) { mutableStateOf(rows.firstOrNull()?.first?.organizationId) }
    PickList {
        // Failed rows stay enabled and selectable; only the tag text and tagActive mark them
        // apart.
        rows.forEach { (team, ready) ->
            PickOption(
                name = team.displayName,
                meta = team.stateLabel,
                tag = if (ready) "Ready" else "Couldn’t be created",
                tagActive = ready,
                selected = picked == team.organizationId,
                enabled = true,
                onClick = { picked = team.organizationId },
            )
        }
    }
    StepActions {
        // Disabled while picked is null, and the let guard also skips the action in that case;
        // Select carries the chosen organizationId.
        PageButton(
            "Continue",
            style = PageButtonStyle.Primary,
            enabled = picked != null,
            onClick = { picked?.let { onAction(TeamOwnerSetupAction.Select(it)) } },
        )
        PageButton("Check Again", onClick = { onAction(TeamOwnerSetupAction.Retry) })
    }
}

@Composable
private fun Confirm(
    state: TeamOwnerSetupUiState.Confirm,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    StepHeading(Strings.teamflowConfirmTitle(state.team.displayName))
    StepBody(boldMarked(Strings.teamflowConfirmBody()))
    // The probe decides what appears under the body: a working line while probing, nothing when
    // ready, and the server's message when blocked.
    when (val probe = state.probe) {
        SetupProbe.Probing -> WorkingLine("Checking with the Dordatro server…")
        SetupProbe.Ready -> Unit
        is SetupProbe.Blocked -> FlowNote(NoteKind.Error, probe.message)
    }
    StepActions {
        // Enabled only when probe is Ready, so Continue cannot be sent while probing or blocked.
        PageButton(
            "Set Up This Team",
            style = PageButtonStyle.Primary,
            enabled = state.probe == SetupProbe.Ready,
            onClick = { onAction(TeamOwnerSetupAction.Continue) },
        )
        PageButton("Back", onClick = { onAction(TeamOwnerSetupAction.Back) })
        // Try Again is added only for a Blocked probe marked retryable; a non-retryable block
        // leaves only Back.
        if (state.probe is SetupProbe.Blocked && state.probe.retryable) {
            PageButton("Try Again", onClick = { onAction(TeamOwnerSetupAction.Retry) })
        }
    }
}

@Composable
private fun Preparing(team: PendingTeamUi) {
    StepHeading(Strings.teamflowPreparingTitle(team.displayName))
    WorkingLine(Strings.teamflowPreparingWork())
    // The underWork gap spaces this body below the working line above it.
    StepBody("This takes a few seconds. You can leave this screen; it carries on.", gap = FlowGap.underWork)
}

/**
 * The recovery kit step: the file and the code. Completion waits on
 * [TeamOwnerSetupUiState.Recovery.canComplete], and the user affirms saving the kit with a checkbox.
 */
@Composable
private fun Recovery(
    state: TeamOwnerSetupUiState.Recovery,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    StepHeading("Save your team’s recovery kit")
    StepBody(boldMarked("Keep the file and the code in **two different safe places**. Nobody else has a copy, not even Dordatro."))

    if (state.previousPackageVoid) {
        // A package saved during an interrupted setup no longer works, so say so before the user relies on it.
        FlowNote(NoteKind.Error, "Setup was interrupted earlier. Any recovery package you saved before is no longer valid. Save this new package and record the new code.")
    }

    KitRow {
        // The first card counts as done once packageSaved is true; the second card counts as done
        // whenever the code is visible.
        KitCard(
            number = "1",
            done = state.packageSaved,
            title = "The recovery file",
            modifier = Modifier.weight(1f),
        ) {
            KitText(
                if (state.packageSaved) Strings.teamflowKitFileSaved() else "Save it somewhere you can find it again."
            )
            // Disabled while busy. After a save, the label becomes "Save again" and the style
            // Secondary, but it still sends SavePackage.
            PageButton(
                label = if (state.packageSaved) "Save again" else "Save the file",
                icon = DordatroGlyphs.download,
                style = if (state.packageSaved) PageButtonStyle.Secondary else PageButtonStyle.Primary,
                enabled = !state.busy,
                onClick = { onAction(TeamOwnerSetupAction.SavePackage) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        KitCard(
            number = "2",
            done = state.codeVisible,
            title = "The recovery code",
            modifier = Modifier.weight(1f),
        ) {
            // While hidden, the visible text and the accessibility value are both masks; the
            // accessibility mask uses plain hyphens and says "(hidden)" so a screen reader does
            // not read out the real code.
            CodeBox(
                display = if (state.codeVisible) state.recoveryCode else "•••• – •••• – ••••",
                accessibilityValue = if (state.codeVisible) state.recoveryCode else "•••• - •••• - •••• (hidden)",
            )
            // Unlike the save button and the checkbox, this toggle is not disabled while busy.
            PageButton(
                label = if (state.codeVisible) "Hide code" else "Show code",
                icon = DordatroGlyphs.eye,
                onClick = { onAction(TeamOwnerSetupAction.ToggleCodeVisibility) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    FlowNote(NoteKind.Info, "Designated recovery administrators can recover encryption keys for normal Team Brains.")
    FlowNote(
        NoteKind.Warn,
        boldMarked("If every approved computer is lost **and** the kit is gone, the team’s documents can never be opened again."),
        gap = FlowGap.close,
    )

    // The checkbox sends the new checked value as an action and only reflects state.acknowledged,
    // so it changes only when a new state arrives.
    AckRow(
        label = "I saved the file and wrote down the code, in two separate places",
        checked = state.acknowledged,
        enabled = !state.busy,
        onCheckedChange = { onAction(TeamOwnerSetupAction.AcknowledgementChanged(it)) },
    )

    StepActions {
        // Whether Complete is allowed comes entirely from state.canComplete; this composable does
        // not combine acknowledged, packageSaved or busy itself.
        PageButton(
            "Complete Setup",
            style = PageButtonStyle.Primary,
            enabled = state.canComplete,
            onClick = { onAction(TeamOwnerSetupAction.Complete) },
        )
    }
    // Status and error are independent, so both notes can appear at once, below the actions.
    state.status?.let { FlowNote(NoteKind.Info, it) }
    state.error?.let { FlowNote(NoteKind.Error, it) }
}

@Composable
private fun Ready(
    state: TeamOwnerSetupUiState.Ready,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    DoneMark()
    StepHeading(
        Strings.teamflowReadyTitle(state.team.displayName),
        // Spaces the title away from the mark above it.
        Modifier.padding(top = FlowGap.underMark),
    )
    StepBody("Open the Team workspace to invite people and create the first Team Brain.")
    // While activating, a progress line appears and the workspace button is disabled until keys
    // are installed.
    if (state.activating) WorkingLine("Approved. Installing Team keys…")
    state.note?.let { FlowNote(NoteKind.Info, it) }
    StepActions {
        PageButton(
            "Open the Team Workspace",
            style = PageButtonStyle.Primary,
            enabled = !state.activating,
            onClick = { onAction(TeamOwnerSetupAction.OpenWorkspace) },
        )
    }
}

@Composable
private fun Failed(onAction: (TeamOwnerSetupAction) -> Unit) {
    StepHeading("This Team couldn’t be created")
    // The Failed state takes no team data here, so the screen shows the same text for any team
    // that failed.
    StepBody("Your payment went through, but creating the Team failed on our side. It can’t be retried from here.")
    FlowNote(NoteKind.Error, "Contact support and we’ll set it up or refund you. Your Personal workspace is not affected.")
    StepActions {
        PageButton(
            "Contact Support",
            style = PageButtonStyle.Primary,
            onClick = { onAction(TeamOwnerSetupAction.ContactSupport) },
        )
        PageButton(
            "Manage Billing",
            trailingGlyph = DordatroGlyphs.external,
            onClick = { onAction(TeamOwnerSetupAction.ManageBilling) },
        )
        // Back is the only way out of this step that stays inside the flow; the other two buttons
        // send billing and support actions.
        PageButton("Back", onClick = { onAction(TeamOwnerSetupAction.Back) })
    }
}

@Composable
private fun Blocked(
    state: TeamOwnerSetupUiState.Blocked,
    onAction: (TeamOwnerSetupAction) -> Unit,
) {
    // The message is the whole body for this state, with no heading.
    FlowNote(NoteKind.Error, state.message, FlowGap.none)
    // When the block is not retryable, no action is offered, and the user stays on this step.
    if (state.retryable) {
        StepActions {
            PageButton("Try Again", onClick = { onAction(TeamOwnerSetupAction.Retry) })
        }
    }
}
