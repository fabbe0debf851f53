package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ProgressRing
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun GettingReadyScreen(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    val total = state.total
    val ready = state.readyCount
    val title = when {
        state.waitingForAssets -> "Getting your documents ready"
        // Checked before ready >= total, so zero files with zero ready still reads as getting
        // ready.
        ready == 0 -> "Getting your documents ready"
        ready >= total -> "Your documents are ready"
        else -> "Ready. You can start asking."
    }
    val primaryFocus = remember { FocusRequester() }
    // Move focus to the primary action as soon as asking becomes possible.
    LaunchedEffect(state.canAsk) {
        // requestFocus throws if the requester isn't attached to a focusable node yet, so a
        // failure is swallowed rather than crashing the screen.
        if (state.canAsk) runCatching { primaryFocus.requestFocus() }
    }
    OnboardingFrame(
        state.stepNumber,
        state.stepCount,
        state.setup,
        remember(onAction) { { onAction(OnboardingAction.Skip) } },
        { GettingReadyScreenLambda3(onAction, state, primaryFocus, this) },
        { GettingReadyScreenLambda4(state, this) },
        remember(state, onAction) {
            {
                // Clicks before asking is allowed do nothing.
                if (state.canAsk) onAction(OnboardingAction.AskFirstQuestion)
            }
        },
    ) {
        GettingReadyScreenLambda6(state, ready, total, title, this)
    }
}

private fun readyLine(state: OnboardingUiState): String {
    val total = state.total
    val ready = state.readyCount
    val eta = when {
        ready >= total -> "all done"
        // (total + 1) / 2 rounds half up, so with 5 files "almost done" starts at 3 ready. With
        // total 0 the first branch gives "all done".
        ready >= (total + 1) / 2 -> "almost done"
        else -> "about a minute left"
    }
    val base = Strings.onboardingReadyCount(ready, total)
    // Past 50 files the time estimate is dropped while work is still going; once all are ready " ·
    // all done" is always appended.
    return if (total > 50 && ready < total) base else "$base · $eta"
}

private fun gateLine(state: OnboardingUiState): String = when {
    state.readyCount == 0 -> "Your first document is almost ready."
    // Empty once every file is ready.
    state.readyCount < state.total -> "The rest finish in the background."
    else -> ""
}

@Composable
private fun StatusText(status: OnboardingFileStatus) {
    when (status) {
        OnboardingFileStatus.Waiting -> StatusBadge("Waiting", BadgeTone.Neutral)
        OnboardingFileStatus.GettingReady -> Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProgressRing(DordatroSizes.iconSizeSmall)
            AppText(
                "Getting ready\u2026",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        OnboardingFileStatus.Ready -> StatusBadge("Ready", BadgeTone.Positive)
        OnboardingFileStatus.Failed -> StatusBadge("Couldn't be read", BadgeTone.Negative)
    }
}
