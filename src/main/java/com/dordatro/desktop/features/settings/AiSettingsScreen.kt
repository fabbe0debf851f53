package com.dordatro.desktop.features.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.FormPage

private const val FILTER_THRESHOLD = 8

/**
 * 1024 × 1024. Sizes are shown in whole megabytes by Long division, which truncates: 1,572,864
 * bytes shows as 1, and anything under 1,048,576 shows as 0.
 */
private const val BYTES_PER_MEGABYTE = 1_048_576L

/** AI-provider & model picker. */
@Composable
fun AiSettingsScreen(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit = {},
) {
    // Keyed on Unit, so ScreenOpened fires once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { onAction(AiSettingsAction.ScreenOpened) }

    FormPage {
        // Missing-key nudge — only for the currently-selected provider, only when nothing stored.
        val active = state.providers.firstOrNull { it.providerId == state.selectedProviderId }
        if (active != null && !active.isKeyless && !active.hasKey) {
            HintRow(Strings.needApiKey(active.name))
        }

        ProvidersSection(state.providers, state.selectedProviderId, onAction)
        HorizontalDivider()
        ModelSection(state, onAction)
        HorizontalDivider()
        CreditsSection(state, onOpenPlanBilling)
    }

    if (state.customSheetOpen) CustomEndpointSheet(state, onAction)

    // Tapping outside the dialog and pressing "Not Now" both send LocalDownloadDeclined, so either
    // way of closing it is handled as a refusal.
    state.localConfirm?.let { confirm ->
        AppDialog(
            title = Strings.localAiConfirmTitle(confirm.modelName, confirm.bytes / BYTES_PER_MEGABYTE),
            onDismiss = { onAction(AiSettingsAction.LocalDownloadDeclined) },
            confirm = DialogAction("Download") { onAction(AiSettingsAction.LocalDownloadConfirmed) },
            dismiss = DialogAction("Not Now") { onAction(AiSettingsAction.LocalDownloadDeclined) },
            body = { Text(Strings.localAiConfirmBody) },
        )
    }
}
