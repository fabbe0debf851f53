/*
 * Builds the step trails for joining a Team, owner setup and recovery import. Each trail function
 * turns its flow's state into a current index. `trail` then marks the steps before that index
 * Done, the step at it Current and the steps after it Ahead. `trailSubtitle` and
 * `trailDescription` read the Current step back out of any trail. An index equal to the label
 * count leaves no Current step, which they report as "All done".
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.Step
import com.dordatro.desktop.ui.components.StepState

private val JOIN_STEPS = listOf(
    "Sign in",
    "Choose the Team",
    "Name this computer",
    "Get approved",
    "Open the workspace",
)

private val SETUP_STEPS = listOf(
    "Sign in",
    "Choose the Team",
    "Confirm",
    "Save the recovery kit",
    "Open the workspace",
)

private val RECOVERY_IMPORT_STEPS = listOf(
    "Choose the encrypted package",
    "Enter the recovery code",
    "Acknowledge what recovery means",
    "Verify or import it",
)

/**
 * Example: with current 2 and five labels, the states are Done, Done, Current, Ahead, Ahead, and
 * each step's position is 1 to 5 of 5, since the index is made 1-based.
 */
private fun trail(labels: List<String>, current: Int): List<Step> = labels.mapIndexed { index, label ->
    val state = when {
        index < current -> StepState.Done
        index == current -> StepState.Current
        else -> StepState.Ahead
    }
    Step(
        label = label,
        state = state,
        position = Strings.stepPosition(index + 1, labels.size),
        description = Strings.stepDescription(index + 1, labels.size, label, state),
    )
}

/** The joining journey, read off the machine's own step. */
fun joinTrail(state: TeamJoinUiState): List<Step> {
    // Joined maps to the list size, so every step becomes Done and none is Current. Any state not
    // listed returns an empty trail, which the summary functions treat as no trail at all.
    val current = when (state) {
        is TeamJoinUiState.SignedOut, is TeamJoinUiState.Authenticating -> 0
        is TeamJoinUiState.Discovering, is TeamJoinUiState.NoMembership,
        is TeamJoinUiState.ChoosingOrganization -> 1
        is TeamJoinUiState.Registering -> 2
        is TeamJoinUiState.AwaitingApproval, is TeamJoinUiState.Activating -> 3
        is TeamJoinUiState.Joined -> JOIN_STEPS.size
        else -> return emptyList()
    }
    return trail(JOIN_STEPS, current)
}

fun ownerSetupTrail(state: TeamOwnerSetupUiState): List<Step> {
    // Confirm and Preparing share step 2, and Recovery and Completing share step 3, so moving
    // between them keeps the same Current step.
    val current = when (state) {
        is TeamOwnerSetupUiState.SignedOut, is TeamOwnerSetupUiState.Authenticating -> 0
        is TeamOwnerSetupUiState.Discovering, is TeamOwnerSetupUiState.NothingPending,
        is TeamOwnerSetupUiState.Choosing -> 1
        is TeamOwnerSetupUiState.Confirm, is TeamOwnerSetupUiState.Preparing -> 2
        is TeamOwnerSetupUiState.Recovery, is TeamOwnerSetupUiState.Completing -> 3
        is TeamOwnerSetupUiState.Ready -> SETUP_STEPS.size
        else -> return emptyList()
    }
    return trail(SETUP_STEPS, current)
}

fun recoveryImportTrail(state: TeamRecoveryUiState): List<Step> {
    val labels = RECOVERY_IMPORT_STEPS
    // There are three flags for four labels, and the first unfilled flag gives the Current step.
    // Example: with a package chosen but a blank code, including a code of only spaces, index 1
    // ("Enter the recovery code") is Current. This trail never reaches all done.
    val filled = listOf(
        state.packageSelected,
        state.recoveryCode.isNotBlank(),
        state.disclosureAccepted,
    )
    // With every input filled, the last step becomes the current one.
    val current = filled.indexOfFirst { !it }.takeIf { it >= 0 } ?: filled.size
    return trail(labels, current)
}

/** The trail's one-line summary. */
fun trailSubtitle(steps: List<Step>): String? {
    // An empty trail gives null, which `trailDescription` turns into an empty string.
    if (steps.isEmpty()) return null
    val current = steps.indexOfFirst { it.state == StepState.Current }
    // No Current step means every step is Done, as in a Joined or Ready trail.
    return if (current < 0) "All done" else
        Strings.teamflowStepOf(current + 1, steps.size, steps[current].label)
}

/** A paragraph about the trail, not a label. */
fun trailDescription(steps: List<Step>): String {
    val line = trailSubtitle(steps) ?: return ""
    val current = steps.indexOfFirst { it.state == StepState.Current }
    // When every step is Done, the paragraph is just "All done" rather than a track description.
    if (current < 0) return line
    return Strings.teamflowTrackDescription(
        current = current + 1,
        total = steps.size,
        label = steps[current].label,
    )
}
