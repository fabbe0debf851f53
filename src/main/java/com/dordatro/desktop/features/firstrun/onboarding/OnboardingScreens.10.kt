package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContactUsButton

@Composable
private fun TrialActions(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit, primary: Modifier) {
    val trial = state.trial
    // Checked before the replay-or-settled branch, so outside replay a trial needing a plan always
    // gets the plan button, with Continue kept quiet.
    if (trial == OnboardingTrial.NeedsPlan && !state.replay) {
        AppButton("Continue", onClick = { onAction(OnboardingAction.TrialDone) }, style = ButtonStyle.Quiet)
        AppButton(
            "Choose a Plan",
            onClick = { onAction(OnboardingAction.ChoosePlan) },
            modifier = primary,
            style = ButtonStyle.Primary,
        )
        return
    }
    if (state.replay || trial.settled) {
        AppButton(
            "Continue",
            onClick = { onAction(OnboardingAction.TrialDone) },
            modifier = primary,
            style = ButtonStyle.Primary,
        )
        return
    }
    // A failed sign-in or an offline start also offers contacting support.
    when (trial) {
        OnboardingTrial.SignInFailed -> ContactUsButton("Sign In", "SIGN_IN_FAILED")
        OnboardingTrial.Offline -> ContactUsButton("Welcome", "OFFLINE")
        else -> {}
    }
    AppButton("Look Around First", onClick = { onAction(OnboardingAction.TrialDone) }, style = ButtonStyle.Quiet)
    // Disabled while the trial start runs; after a failed sign-in or offline start the label
    // becomes a retry.
    AppButton(
        if (trial.retries) "Try Again" else "Create Free Account",
        onClick = { onAction(OnboardingAction.StartTrial) },
        modifier = primary,
        style = ButtonStyle.Primary,
        enabled = !trial.running,
    )
}

/** The trial states where the primary action is a retry of a failed start. */
private val OnboardingTrial.retries: Boolean
    get() = this == OnboardingTrial.SignInFailed || this == OnboardingTrial.Offline

/**
 * Empty in replay or once the trial settled; the sign-in note is dropped on a retry.
 */
fun accountStepNotes(state: OnboardingUiState): List<String> {
    val trial = state.trial
    return if (state.replay || trial.settled) {
        emptyList()
    } else listOfNotNull(
        "Already have an account? This signs you in too.".takeUnless { trial.retries },
        "You can create your account when you ask your first question.",
    )
}

/**
 * Picks the same primary action that TrialActions shows; null while the trial start runs, matching
 * its disabled button.
 */
private fun trialMain(state: OnboardingUiState): OnboardingAction? {
    val trial = state.trial
    return when {
        trial == OnboardingTrial.NeedsPlan && !state.replay -> OnboardingAction.ChoosePlan
        !state.replay && !trial.settled ->
            if (trial.running) null else OnboardingAction.StartTrial
        else -> OnboardingAction.TrialDone
    }
}

private fun trialDocumentsLine(state: OnboardingUiState): String {
    val total = state.total
    val count = Strings.onboardingReadyCount(state.readyCount, total)
    return when {
        state.replay -> ""
        state.waitingForAssets -> "Finishing setup first. Your documents follow straight after."
        state.brainId == null || total == 0 -> ""
        // Ready is checked before settled, so the bare count shows only when every document
        // settled but some are not ready.
        state.readyCount == total -> "Your documents are ready"
        state.settledCount == total -> count
        else -> "Your documents are getting ready in the background · $count"
    }
}
