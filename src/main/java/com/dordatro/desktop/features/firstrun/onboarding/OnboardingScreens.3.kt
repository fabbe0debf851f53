package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.PopIn
import com.dordatro.desktop.ui.components.PrimaryButton
import com.dordatro.desktop.ui.components.SecondaryButton
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.raisedCard
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

@Composable
private fun PrivacyCard() {
    val c = DordatroTheme.colors
    // Raised card holding the privacy statements.
    Column(
        Modifier.fillMaxWidth()
            .raisedCard(c, DordatroShapes.card, DordatroSizes.cornerCard)
            .padding(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        AppText("Private by design", role = TextRole.Locator, tone = ContentTone.Secondary)
        // Each check pops in a little after the previous one.
        PrivacyLine(
            DordatroIcon.Ok,
            "Your documents stay stored on this computer.",
            popAfter = 690,
        )
        // 780 is 690 plus 90, so the second check appears 90 ms after the first.
        PrivacyLine(
            DordatroIcon.Ok,
            "When cloud AI is used, sensitive details are detected and hidden before they leave this computer.",
            popAfter = 780,
        )
    }
}

@Composable
private fun PrivacyLine(icon: DordatroIcon, text: String, popAfter: Int = 690) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        // The line's text keys its PopIn.
        PopIn(text, afterMillis = popAfter) { DordatroIcon(icon, size = DordatroIcons.decorative, tint = DordatroTheme.colors.success) }
        AppText(text)
    }
}

/** Onboarding screen for adding documents. Shows the scan progress and a preview of the indexed documents. */
@Composable
private fun AddDocumentsScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // Delay in milliseconds before the finished-scan check pops in.
    val stagger = 90
    // The Enter-style callback re-checks canContinue, so it cannot advance while the Continue
    // button is disabled; remember re-creates it whenever state changes, keeping that check
    // current.
    OnboardingFrame(
        state.stepNumber, state.stepCount, state.setup,
        remember(onAction) { { onAction(OnboardingAction.Skip) } },
        {
            PrimaryButton(
                Copy.Common.ContinueAction,
                enabled = state.canContinue,
                onClick = { onAction(OnboardingAction.Continue) },
            )
        },
        { SecondaryButton("Back", onClick = { onAction(OnboardingAction.Back) }) },
        remember(state, onAction) { { if (state.canContinue) onAction(OnboardingAction.Continue) } },
    ) {
        when (state.setup.progress) {
            is ScanProgress.Scanning -> {
                AppText(state.setup.addDocumentsMessage, role = TextRole.Label, tone = ContentTone.Secondary)
                // A negative progressFraction hides the bar while the scanning message still
                // shows.
                if (state.setup.progressFraction >= 0f) {
                    IndeterminateBar(fraction = state.setup.progressFraction, active = true, modifier = Modifier.fillMaxWidth())
                }
            }
            is ScanProgress.Finished -> {
                // A check pops in beside the finished-scan status.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                    // The PopIn key is the same status text shown beside it.
                    PopIn(state.setup.progress.statusText(), afterMillis = stagger) {
                        DordatroIcon(DordatroIcon.Ok, size = DordatroIcons.decorative, tint = DordatroTheme.colors.success)
                    }
                    AppText(state.setup.progress.statusText(), role = TextRole.Label, tone = ContentTone.Secondary)
                }
                // A blank summary is skipped rather than leaving an empty text line.
                if (state.setup.indexedDocumentsSummary.isNotBlank()) {
                    AppText(state.setup.indexedDocumentsSummary, role = TextRole.Locator, tone = ContentTone.Secondary)
                }
            }
            is ScanProgress.Error ->
                AppText(state.setup.progress.statusText(), role = TextRole.Label, tone = ContentTone.Danger)
            // Idle adds nothing here, but the preview list and nudge below still render.
            ScanProgress.Idle -> Unit
        }
        // The preview list is drawn in every progress state, including Error, whenever it has
        // items.
        if (state.setup.documentPreview.isNotEmpty()) {
            DocumentIndexedList(state.setup.documentPreview, profile = state.density)
        }
        // The nudge shows regardless of scan progress.
        AppText(Copy.Composer.AddDocumentsComposerNudge, role = TextRole.Label, tone = ContentTone.Secondary)
    }
}
