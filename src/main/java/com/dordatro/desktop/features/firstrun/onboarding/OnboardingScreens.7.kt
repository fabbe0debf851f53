package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun TypeBadge(label: String) {
    // The fixed width keeps whatever follows the badge at the same offset, whatever the label
    // length.
    Box(Modifier.width(DordatroSizes.onboardingTypeBadgeWidth), contentAlignment = Alignment.CenterStart) {
        AppText(label, role = TextRole.Locator, tone = ContentTone.Secondary)
    }
}

@Composable
private fun TrialScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // Remembered so the modifier and the effect share one requester across recompositions.
    val primaryFocus = remember { FocusRequester() }
    val running = state.trial.running
    // Move focus to the primary action once no trial start is in progress.
    LaunchedEffect(running) {
        // requestFocus throws if the requester is not yet attached to a node, so a failed request
        // is dropped rather than crashing the effect. The effect is keyed on running, so it also
        // fires on first composition when no trial is running.
        if (!running) runCatching { primaryFocus.requestFocus() }
    }
    OnboardingFrame(
        stepNumber = state.stepNumber,
        stepCount = state.stepCount,
        setup = state.setup,
        infoText = null,
        primary = { ActionButton(state, onAction, state.trial.running, actionType = ActionType.START_TRIAL, onKeepTrying = { onAction(OnboardingAction.SaveLicense) }, modifier = Modifier.focusRequester(primaryFocus)) },
        secondary = { SpeechBubble(state) },
        onMain = remember(state, onAction) { { trialMain(state)?.let(onAction) } },
        actionNotes = accountStepNotes(state),
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            // A blank or whitespace-only email shows every sign-in path. Any other value shows
            // only the signed-in row.
            if (state.account.email.isBlank()) {
                AccountEmailSignInButton(state, onAction)
                Spacer(Modifier.height(DordatroSpacing.formField))
                AccountAppleSignInButton(state, onAction)
                Spacer(Modifier.height(DordatroSpacing.formField))
                AccountConnectorRow(state, onAction)
                Spacer(Modifier.height(DordatroSpacing.md))
                LicenseField(state, onAction)
                Spacer(Modifier.height(DordatroSpacing.md))
                PaywallAlternates(state, onAction)
                AccountTrialHelp()
            } else {
                AccountSignedInRow(state, onAction)
                // The trial-ended notice appears only in the signed-in branch.
                if (state.trial.ended) {
                    Spacer(Modifier.height(DordatroSpacing.xl))
                    TrialEndedInline(state, onAction)
                }
            }
        }
    }
}
