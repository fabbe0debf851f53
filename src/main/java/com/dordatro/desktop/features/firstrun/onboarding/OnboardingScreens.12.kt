package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ProgressDial
import com.dordatro.desktop.ui.components.PulseOnce
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.LocalReduceMotion

@Composable
private fun ReadyRing(
    ready: Int,
    total: Int,
) {
    // With no items the fraction stays at 0. Float 0/0 would otherwise give NaN. Example: 3 ready
    // of 4 gives 0.75.
    val target = if (total == 0) 0f else ready.toFloat() / total
    val still = LocalReduceMotion.current
    // With reduce motion on, snap jumps straight to the target. Otherwise the dial eases over 840
    // ms.
    val fraction by animateFloatAsState(
        target,
        if (still) snap() else tween(durationMillis = 840),
        label = "ready",
    )
    // Complete also needs a non-zero total, because 0 ready of 0 would pass ready >= total.
    ProgressDial(
        fraction = fraction,
        centerText = ready.toString(),
        complete = ready >= total && total > 0,
    )
}

@Composable
private fun onboardingHostContent(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    when (state.step) {
        OnboardingStep.Welcome -> WelcomeScreen(state, onAction)
        OnboardingStep.Add -> AddDocumentsScreen(state, onAction)
        OnboardingStep.Trial -> TrialScreen(state, onAction)
        OnboardingStep.Ready -> GettingReadyScreen(state, onAction)
    }
}

@Composable
private fun RowScope.welcomeScreenRow(
    onAction: (OnboardingAction) -> Unit,
    stagger: Int,
    primaryFocus: FocusRequester,
) {
    AppButton("I Was Invited to a Team", { onAction(OnboardingAction.JoinTeam) }, icon = DordatroIcon.Team, style = ButtonStyle.Quiet)
    // Example: stagger 10 gives a delay of 420 + 60 = 480.
    PulseOnce(
        play = true,
        delay = 420 + stagger * 6,
    ) {
        AppButton("Get Started", { onAction(OnboardingAction.GetStarted) }, Modifier.focusRequester(primaryFocus), ButtonStyle.Primary)
    }
}
