/*
 * Renders the Team join flow from a TeamJoinUiState, one step per state. TeamJoinScreen wraps the
 * current step in a TeamFlowFrame, and JoinStep picks the composable for that state. Each button
 * sends a TeamJoinAction through onAction, and the caller answers with the next state, which is
 * recomposed here. The one exception is a Team awaiting its owner's setup: Picker calls
 * onOwnerSetup directly instead. The only local UI state is the chosen row in Picker and the
 * minute ticker in askedLine; candidateReason is public and builds a row's explanatory text.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.DoneMark
import com.dordatro.desktop.ui.components.FlowField
import com.dordatro.desktop.ui.components.FlowGap
import com.dordatro.desktop.ui.components.FlowNote
import com.dordatro.desktop.ui.components.NoteKind
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.PickList
import com.dordatro.desktop.ui.components.PickOption
import com.dordatro.desktop.ui.components.StepActions
import com.dordatro.desktop.ui.components.StepBody
import com.dordatro.desktop.ui.components.StepHeading
import com.dordatro.desktop.ui.components.TeamChip
import com.dordatro.desktop.ui.components.TeamFlowFrame
import com.dordatro.desktop.ui.components.ConfirmationWords
import com.dordatro.desktop.ui.components.IntroSteps
import com.dordatro.desktop.ui.components.WorkingLine
import com.dordatro.desktop.ui.components.boldMarked
import com.dordatro.desktop.ui.design.DordatroGlyphs

import java.time.Duration

import kotlinx.coroutines.delay

/**
 * The tick interval for askedLine, so the elapsed-time text updates at most once a minute.
 */
private const val MINUTE_MILLIS = 60_000L

/** The join flow, built on the shared flow components. */
@Composable
fun TeamJoinScreen(
    state: TeamJoinUiState,
    onAction: (TeamJoinAction) -> Unit,
    onOwnerSetup: () -> Unit = {},
) {
    // The step trail for the current state.
    val steps = joinTrail(state)
    // stepKey is the state's class rather than the state value, so two states of the same type,
    // such as Registering before and after a name edit, give the same key.
    TeamFlowFrame(
        glyph = DordatroGlyphs.teamJoin,
        title = "Join a Team",
        subtitle = trailSubtitle(steps),
        steps = steps,
        description = trailDescription(steps),
        stepKey = state::class,
    ) {
        JoinStep(state = state, onAction = onAction, onOwnerSetup = onOwnerSetup)
    }
}

@Composable
private fun JoinStep(
    state: TeamJoinUiState,
    onAction: (TeamJoinAction) -> Unit,
    onOwnerSetup: () -> Unit,
) {
    // Object states such as Loading match by equality, while states that carry data match with is
    // and are smart-cast for their fields.
    when (state) {
        TeamJoinUiState.Loading ->
            WorkingLine("Loading…", gap = FlowGap.none)

        TeamJoinUiState.IdentityNotConfigured ->
            FlowNote(
                NoteKind.Info,
                "Team sign-in is not configured in this build, so no Team can be joined from it.",
                FlowGap.none,
            )

        is TeamJoinUiState.SignedOut ->
            SignedOut(state = state, onAction = onAction)

        is TeamJoinUiState.Authenticating -> InBrowser(signInUrl = state.signInUrl)

        TeamJoinUiState.Discovering ->
            WorkingLine("Looking for your Teams…", gap = FlowGap.none)

        TeamJoinUiState.NoMembership ->
            NoInvitation(onAction = onAction)

        is TeamJoinUiState.ChoosingOrganization ->
            Picker(state = state, onAction = onAction, onOwnerSetup = onOwnerSetup)

        is TeamJoinUiState.Registering ->
            NameThisComputer(state = state, onAction = onAction)

        is TeamJoinUiState.AwaitingApproval ->
            Awaiting(state = state, onAction = onAction)

        is TeamJoinUiState.Activating -> {
            StepHeading("Approved")
            // A note carried by the state replaces the default unlocking text; the default is used
            // only when note is null.
            WorkingLine(state.note ?: Strings.teamflowUnlocking())
        }

        is TeamJoinUiState.Joined -> {
            DoneMark()
            StepHeading(
                text = Strings.teamflowJoinedTitle(state.teamName),
                modifier = Modifier.padding(top = FlowGap.underMark),
            )
            StepBody("The documents shared with you are arriving now.")
            StepActions {
                PageButton(
                    label = "Open the Team Workspace",
                    onClick = { onAction(TeamJoinAction.OpenWorkspace) },
                    style = PageButtonStyle.Primary,
                )
            }
        }

        is TeamJoinUiState.Blocked -> {
            FlowNote(NoteKind.Error, state.message, FlowGap.none)
            // With neither flag set, the actions row is left out entirely and only the error note
            // shows. With both flags set, both buttons appear, with Try Again first.
            if (state.retryable || state.canChooseAnother) {
                StepActions {
                    if (state.retryable) {
                        PageButton("Try Again", { onAction(TeamJoinAction.Retry) })
                    }
                    if (state.canChooseAnother) {
                        // This sends the same Back action used by the Registering and
                        // AwaitingApproval steps.
                        PageButton("Join a Different Team", { onAction(TeamJoinAction.Back) })
                    }
                }
            }
        }
    }
}

// ---- Per-state steps -------------------------------------------------------

@Composable
private fun SignedOut(
    state: TeamJoinUiState.SignedOut,
    onAction: (TeamJoinAction) -> Unit,
) {
    // Intro steps show only on the fresh form; an error swaps them for a note naming
    // the problem.
    if (state.error == null) {
        StepHeading(text = "Join your team in Dordatro")
        StepBody(text = "Your team shares one set of documents, so everyone asks the same files and gets the same answers.")
        IntroSteps(
            listOf(
                "Sign in" to "Use the email address your invitation was sent to.",
                Strings.teamflowJoinIntro2() to "Your team owner confirms it is really you.",
                "Start asking" to "The documents shared with you appear on their own.",
            ),
        )
    } else {
        StepHeading(text = "Sign in again")
        StepBody(text = "Sign in with the account that received the Team invitation. Accept the invitation e-mail first, with exactly the invited address.")
        FlowNote(NoteKind.Error, state.error)
    }
    StepActions {
        PageButton(
            label = "Sign In to Join",
            onClick = { onAction(TeamJoinAction.SignIn) },
            style = PageButtonStyle.Primary,
        )
    }
    // The sign-in link shows below the button whenever the state carries a URL, in both the fresh
    // layout and the error layout.
    state.signInUrl?.let { SignInLink(it) }
}

@Composable
private fun NoInvitation(onAction: (TeamJoinAction) -> Unit) {
    StepHeading(text = "No Team invitation for this account")
    StepBody(text = boldMarked("Open the invitation email and accept it with **exactly the address it was sent to**. Then try again here."))
    FlowNote(NoteKind.Info, "Invitations can take a few minutes to reach the app after you accept them.")
    StepActions {
        PageButton(
            label = "Try Again",
            onClick = { onAction(TeamJoinAction.Retry) },
            style = PageButtonStyle.Primary,
        )
    }
}

@Composable
private fun Picker(
    state: TeamJoinUiState.ChoosingOrganization,
    onAction: (TeamJoinAction) -> Unit,
    onOwnerSetup: () -> Unit,
) {
    StepHeading(text = "Which Team are you joining?")
    // Keyed on the state so a new list starts again on the first pickable Team.
    val joinable = state.candidates.filter { it.joinable || it.ownerSetupPending }
    val chosen = remember(state) {
        mutableStateOf(joinable.firstOrNull()?.organizationId)
    }
    PickList {
        state.candidates.forEach { candidate ->
            val selectable = candidate.joinable || candidate.ownerSetupPending
            PickOption(
                name = candidate.displayName,
                meta = when {
                    // ownerSetupPending is tested before joinable here, so a row with both flags
                    // reads as needing setup, while the tag below tests joinable first.
                    candidate.ownerSetupPending -> "You own it; finish setting it up"
                    candidate.joinable -> Strings.teamflowInvitedAs(roleLabel(candidate.role))
                    else -> candidateReason(candidate)
                },
                tag = when {
                    candidate.joinable -> "Ready to join"
                    candidate.ownerSetupPending -> "Finish setup"
                    else -> "Not ready"
                },
                enabled = selectable,
                selected = chosen.value == candidate.organizationId,
                tagActive = selectable,
                onClick = { chosen.value = candidate.organizationId },
            )
        }
    }
    // Looks up the chosen id in the full list. It is null when nothing is chosen or the id is
    // missing from the list, and Continue is then disabled.
    val selected = state.candidates.firstOrNull { it.organizationId == chosen.value }
    StepActions {
        PageButton(
            label = "Continue",
            onClick = {
                selected?.let {
                    // A Team still waiting on its owner's setup goes to the owner setup
                    // flow instead of being selected for joining.
                    if (it.ownerSetupPending) {
                        // The branch tests ownerSetupPending first, so a row that is also joinable
                        // still goes to owner setup rather than Select.
                        onOwnerSetup()
                    } else {
                        onAction(TeamJoinAction.Select(it.organizationId))
                    }
                }
            },
            style = PageButtonStyle.Primary,
            enabled = selected != null,
        )
        PageButton("Refresh", { onAction(TeamJoinAction.Refresh) })
    }
}

/**
 * A joinable row returns the same "Ready to join" text as its tag and never reaches the membership
 * check. Otherwise the enum name is compared with "ACTIVE": any other state, passed through
 * effectiveStateLabel, is shown as not active, and an ACTIVE membership that is not joinable is
 * read as waiting on the owner.
 */
fun candidateReason(candidate: TeamJoinCandidateUi): String = when {
    candidate.joinable -> "Ready to join"
    // An inactive membership names its state; an active one is waiting on the owner.
    candidate.membershipState.name != "ACTIVE" ->
        Strings.teamJoinRowNotActive(effectiveStateLabel(candidate.membershipState))
    else -> "The owner hasn’t finished setting it up"
}

@Composable
private fun NameThisComputer(
    state: TeamJoinUiState.Registering,
    onAction: (TeamJoinAction) -> Unit,
) {
    StepHeading(text = "Name this computer")
    StepBody(text = "Your team owner sees this name when they approve it. Nothing from the Team arrives until they do.")
    TeamChip(text = Strings.teamflowJoining(state.candidate.displayName))
    // Both fields are controlled. The value comes from state and each keystroke only emits an
    // action, so the text changes only when the caller feeds back a new state. Fields lock while a
    // submit is in flight.
    FlowField(
        label = "Computer name",
        value = state.deviceName,
        onValueChange = { onAction(TeamJoinAction.DeviceNameChanged(it)) },
        enabled = !state.submitting,
        hint = Strings.teamflowComputerNameHint(),
    )
    FlowField(
        label = "Workspace name",
        value = state.workspaceName,
        onValueChange = { onAction(TeamJoinAction.WorkspaceNameChanged(it)) },
        enabled = !state.submitting,
        hint = Strings.teamflowWorkspaceNameHint(),
    )
    StepActions {
        // The label switches to "Asking…" while submitting. The button is enabled only when
        // nothing is in flight and both names are non-blank, so a name of "   " keeps it disabled.
        PageButton(
            label = if (state.submitting) "Asking…" else "Ask to join",
            onClick = { onAction(TeamJoinAction.Register) },
            style = PageButtonStyle.Primary,
            enabled = !state.submitting && state.deviceName.isNotBlank() && state.workspaceName.isNotBlank(),
        )
        // Disabled during submit, so Back cannot be sent while a registration request is pending.
        PageButton("Back", { onAction(TeamJoinAction.Back) }, enabled = !state.submitting)
    }
    // A registration error shows below the actions and leaves the fields editable for another try.
    state.error?.let { FlowNote(NoteKind.Error, it) }
}

@Composable
private fun Awaiting(
    state: TeamJoinUiState.AwaitingApproval,
    onAction: (TeamJoinAction) -> Unit,
) {
    StepHeading(text = Strings.teamflowWaitingTitle())
    WorkingLine(
        text = state.askedAt?.let { askedLine(it) } ?: "Waiting for approval",
    )
    // The owner's screen must show these same words before they approve.
    state.sasWords?.let {
        ConfirmationWords("Confirmation words", it)
        StepBody(
            text = boldMarked("When your owner approves, their screen must show **exactly these words**. If they don’t match, ask them not to approve."),
            gap = FlowGap.close,
        )
    }
    state.note?.let { FlowNote(NoteKind.Warn, it) }
    FlowNote(NoteKind.Info, "You can close Dordatro. It finishes on its own once you’re approved.")
    StepActions {
        // This is the only action offered while waiting; approval itself arrives through a new
        // state from the caller.
        PageButton("Join a Different Team", { onAction(TeamJoinAction.Back) })
    }
}

/** The live elapsed-since-requested line; re-renders once a minute. */
@Composable
private fun askedLine(askedAt: java.time.Instant): String {
    // now is remembered without a key, so it survives recompositions. The loop below is the only
    // writer, and each write triggers a recomposition that recomputes the minutes.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts when askedAt changes and is cancelled when the line leaves composition,
    // which ends the otherwise endless loop. Its first write happens one minute after it starts,
    // so until then the minutes reflect the clock at first composition.
    LaunchedEffect(askedAt) {
        while (true) {
            delay(MINUTE_MILLIS)
            now.longValue = System.currentTimeMillis()
        }
    }
    // toMinutes truncates, so 119 seconds after askedAt gives 1. coerceAtLeast(0) turns a negative
    // span, when askedAt is later than the local clock, into 0 instead of a negative count.
    val minutes = Duration.between(askedAt, java.time.Instant.ofEpochMilli(now.longValue))
        .toMinutes()
        .coerceAtLeast(0)
    return Strings.teamflowAsked(minutes)
}
