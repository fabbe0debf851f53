package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ChoiceCard
import com.dordatro.desktop.ui.components.ProgressBar
import com.dordatro.desktop.ui.components.SectionRule
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun ProviderModelSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    SectionRule("Choose a model") {
        providerModelSectionContent(onAction, state)
    }
    // Passing null shows a progress bar with no fixed amount while models load.
    if (state.modelsLoading) ProgressBar(null, compact = true)
    // The filter field is only offered once the model list gets long.
    if (state.models.size > 8) {
        // Visibility depends on the full model count, not the filtered rows, so the field stays on
        // screen even when a filter matches nothing.
        AppTextField(
            state.modelFilter,
            { providerModelSectionFilterChanged(onAction, it) },
            Modifier.widthIn(max = DordatroSizes.dialogWide),
            "Find a model",
        )
    }
    val rows = state.filteredModels
    // The list is skipped entirely when no rows match the filter.
    if (rows.isNotEmpty()) {
        LazyColumn(
            modifier = Modifier.selectableGroup().heightIn(max = DordatroSizes.disclosureMaxHeight),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            providerModelSectionRows(rows, state, onAction, this)
        }
    }
    // Try Again appears only when the status asks for a retry, and it re-runs the connection test.
    ownKeyModelStatus(state)?.let { status ->
        StatusLine(
            kind = status.kind,
            text = status.text,
            retryLabel = if (status.retry) "Try Again" else null,
            onRetry = if (status.retry) {
                { onAction(AiSettingsAction.TestConnectionClicked) }
            } else {
                null
            },
            compact = false,
        )
    }
}

@Composable
private fun LocalAiCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
    selected: Boolean,
    access: RouteAccessUi,
) {
    val unsupported = state.local is LocalModelState.Unsupported
    // The card stays open when selected, and also while the local model is in any state other than
    // Off, so its details remain visible even when another route is chosen. Unsupported disables
    // it and supplies the memory reason.
    ChoiceCard(
        title = "Local (on this computer)",
        subtitle = "Answers are generated on this computer. Nothing is sent anywhere.",
        help = "Private and works offline, but slower than online AI. Needs a one-time download.",
        selected = selected,
        enabled = !unsupported,
        enabledReason = if (unsupported) "Not enough free memory on this computer." else null,
        onSelect = { onAction(AiSettingsAction.RouteChanged(AiRoute.LOCAL)) },
        expanded = selected || state.local != LocalModelState.Off,
    ) {
        localAiCardDetails(
            state = state,
            onAction = onAction,
            access = access,
            onOpenPlanBilling = onOpenPlanBilling,
            unsupported = unsupported,
            scope = this,
        )
    }
}
