package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.dordatro.desktop.ui.components.LocalEntrances
import com.dordatro.desktop.ui.components.MarkedText
import com.dordatro.desktop.ui.design.DordatroSizes

private const val STAGGERED_ROWS = 12
const val FOLDER_MARK_TAG = "onboarding-folder-mark"
private const val FILM_WEIGHT = 1.35f
private const val PULSE_AFTER_STAGGERS = 6
private const val CARD_ENTRANCE = 3
private const val TICKS_AFTER = 690
private const val TICK_STEP = 90
private const val FILE_KINDS_SEPARATOR = " \u00b7 "

@Composable
fun OnboardingHost(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
    entered: MutableSet<OnboardingStep> = remember { mutableSetOf() },
) {
    // Entrances only play the first time a step is shown.
    val firstShow = remember(state.step) { entered.add(state.step) }
    // entered.add returns false for a step already in the set, so revisiting a step provides false
    // and its entrances do not replay. The set lives only as long as the remembered default unless
    // the caller passes its own.
    CompositionLocalProvider(LocalEntrances provides firstShow) {
        OnboardingHostContent(state, onAction)
    }
}

/** Draws the current onboarding step. */
@Composable
private fun OnboardingHostContent(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // Steps other than Welcome draw nothing here.
    when (state.step) {
        OnboardingStep.Welcome -> WelcomeScreen(state, onAction)
        else -> {}
    }
}

/** A warm welcome before the setup work begins. */
@Composable
private fun WelcomeScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // The primary action takes focus on first display.
    val primaryFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a focusable. runCatching keeps
    // that from failing the welcome screen.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
    // The row and column share one stagger value so their entrances stay in step.
    val stagger = 90
    OnboardingFrame(
        state.stepNumber,
        state.stepCount,
        state.setup,
        null,
        { welcomeScreenRow(onAction, stagger, primaryFocus) },
        null,
        { onAction(OnboardingAction.GetStarted) },
        footerMaxWidth = DordatroSizes.onboardingWelcomeMaxWidth,
    ) {
        welcomeScreenColumn(stagger = stagger)
    }
}

@Composable
internal fun Lede() {
    MarkedText("Get answers that show the exact page they came from.", "exact page")
}
