package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ProgressRing
import com.dordatro.desktop.ui.components.SignInWaitingCard
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

// Draws the status line for each state of the free trial.
@Composable
private fun TrialStatus(trial: OnboardingTrial, onAction: (OnboardingAction) -> Unit) {
    when (trial) {
        // Offered draws nothing here; the branch keeps every state listed.
        OnboardingTrial.Offered -> Unit

        OnboardingTrial.SigningIn -> {
            // Both card buttons only send actions up through onAction; this function holds no
            // sign-in state of its own.
            SignInWaitingCard(
                onReopenBrowser = { onAction(OnboardingAction.ReopenSignIn) },
                onCancel = { onAction(OnboardingAction.CancelSignIn) },
            )
        }

        // Starting and Started use the same row layout, and the ring takes the small icon size, so
        // swapping the spinner for the check mark does not shift the text.
        OnboardingTrial.Starting -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                ProgressRing(size = DordatroSizes.iconSizeSmall)
                LiveText("Starting your trial…", tone = ContentTone.Secondary)
            }
        }

        OnboardingTrial.Started -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                InlineIcon(DordatroIcon.Ok, tone = ContentTone.Ok)
                LiveText("You're signed in and ready to ask.")
            }
        }

        // The failure states show a warning-toned line of text only, with no button of their own.
        OnboardingTrial.SignInFailed -> LiveText(
            "Sign-in didn't finish. Try again when you're ready.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.Offline -> LiveText(
            "Dordatro couldn't reach its server. Check your connection and try again.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.NeedsPlan -> LiveText(
            "Your free trial has already been used. Choose a plan in Settings › Plan & Billing to keep asking.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.DeviceHasNoPlace -> LiveText(
            "This device does not have a place on your Dordatro account right now, so AI is off here. " +
                "Open Plan & Billing to see why and to use this device instead.",
            tone = ContentTone.Warn,
        )
    }
}
