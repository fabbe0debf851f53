package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppCard
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.CardSize
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.PulseOnce
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The ColumnScope receiver means this must be called from inside a Column.
 */
@Composable
private fun ColumnScope.TrialScreenContent(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    OnboardingColumn {
        Arrive("title") {
            AppText(
                "Index documents and chat with your own AI.",
                alignment = TextAlign.Center,
            )
        }
        // The body arrives 90 ms after the title and the card 180 ms after it, so the three blocks
        // appear one after another.
        Arrive("body", delayMillis = 90) {
            AppText(
                "Your files stay on your device. Point Dordatro at any folder - notes, reports, " +
                    "anything - and ask questions in plain language. Indexing runs in the background " +
                    "while you chat.",
                role = TextRole.Secondary,
                tone = ContentTone.Secondary,
                alignment = TextAlign.Center,
            )
        }
        Arrive("card", delayMillis = 180) {
            AppCard(modifier = Modifier.fillMaxWidth(), size = CardSize.Expanded) {
                AppText("What you can do on this Mac", role = TextRole.Headline)
                Spacer(Modifier.height(DordatroSpacing.md))
                benefits.forEach { benefit ->
                    BenefitRow(icon = benefit.icon, title = benefit.title, detail = benefit.detail)
                }
            }
        }

        // Minimum height reserved for the trial status, which is only shown outside replay.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.onboardingTrialStatusHeight),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The box keeps its minimum height even in replay, when it stays empty, so the column
            // is the same height with or without the trial status.
            if (!state.replay) TrialStatus(trial = state.trial, onAction = onAction)
        }
    }
}

/**
 * Back comes first in the row, ahead of the trial actions.
 */
@Composable
private fun RowScope.TrialScreenActions(
    onAction: (OnboardingAction) -> Unit,
    state: OnboardingUiState,
    primaryFocus: FocusRequester,
) {
    AppButton("Back", onAction = { onAction(OnboardingAction.Back) }, style = ButtonStyle.Quiet)
    // primaryFocus goes on the trial's primary action rather than on Back, so focus requested
    // through it lands on that action.
    val actionModifier = Modifier.focusRequester(primaryFocus)
    TrialActions(
        state = state,
        onAction = onAction,
        primary = actionModifier,
    )
}

@Composable
private fun RowScope.TrialScreenCaption(state: OnboardingUiState) {
    // The caption text comes entirely from the state through trialDocumentsLine.
    AppText(
        text = trialDocumentsLine(state),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}

@Composable
private fun RowScope.gettingReadyActions(
    onAction: (OnboardingAction) -> Unit,
    state: OnboardingUiState,
    primaryFocus: FocusRequester,
) {
    AppButton(
        "Back",
        onAction = { onAction(OnboardingAction.Back) },
        style = ButtonStyle.Quiet,
    )
    // The pulse and the button's enabled state both follow canAsk, so the pulse runs only while
    // the button can be pressed.
    PulseOnce(enabled = state.canAsk) {
        AppButton(
            "Ask Your First Question",
            onAction = { onAction(OnboardingAction.AskFirstQuestion) },
            modifier = Modifier.focusRequester(primaryFocus),
            style = ButtonStyle.Primary,
            enabled = state.canAsk,
        )
    }
}
