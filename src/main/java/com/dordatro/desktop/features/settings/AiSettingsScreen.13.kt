package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDivider
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

// This file holds one slice of the AI settings screen: the content of the own-key and
// local AI cards, the custom endpoint sheet, the provider model list and a few small
// event handlers. Members declared in other parts of the screen that this code uses:
// @Composable fun OwnKeySettings(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit, access: RouteAccessUi, onOpenPlanBilling: () -> Unit)
// @Composable fun LocalAiSettings(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit, access: RouteAccessUi, onOpenPlanBilling: () -> Unit, statusShown: Boolean)
// @Composable fun EndpointSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit)
// @Composable fun ApiKeySection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit)

@Composable
private fun ColumnScope.OwnKeyCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi,
    onOpenPlanBilling: () -> Unit,
) {
    OwnKeySettings(state, onAction, access, onOpenPlanBilling)
}

private fun ConnectRowProviderConnected(
    onAction: (AiSettingsAction) -> Unit,
    provider: OwnKeyProviderUi,
    openDelegate: MutableState<Boolean>,
) {
    // Clears the open flag before dispatching, so the menu is dismissed on every provider pick
    // whatever the action then does.
    openDelegate.value = false
    onAction(AiSettingsAction.ProviderConnected(provider.id))
}

private fun ConnectRowCustomEndpointOpened(
    onAction: (AiSettingsAction) -> Unit,
    openDelegate: MutableState<Boolean>,
) {
    // Same order as a provider pick: the menu closes before the custom endpoint action is sent.
    openDelegate.value = false
    onAction(AiSettingsAction.CustomEndpointOpened)
}

@Composable
private fun CustomEndpointSheetContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
        AppText(
            text = "For technical users: any OpenAI-compatible endpoint. Leave both fields empty to use OpenRouter. For any other address, also type the model name your provider uses.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
        EndpointSection(state, onAction)
        AppDivider()
        ApiKeySection(state, onAction)
    }
}

private fun KeyEntryApiKeyChanged(
    onAction: (AiSettingsAction) -> Unit,
    it: String,
) {
    onAction(AiSettingsAction.ApiKeyInputChanged(it))
}

@Composable
private fun ProviderModelRefreshButton(
    onAction: (AiSettingsAction) -> Unit,
    state: AiSettingsUiState,
) {
    AppButton(
        text = "Refresh Models",
        onClick = remember(onAction) { { onAction(AiSettingsAction.RefreshModelsClicked) } },
        enabled = !state.modelsLoading,
        style = ButtonStyle.Quiet,
    )
}

private fun ProviderModelFilterChanged(
    onAction: (AiSettingsAction) -> Unit,
    it: String,
) {
    onAction(AiSettingsAction.ModelFilterChanged(it))
}

private fun LazyListScope.ProviderModelRows(
    rows: List<OwnKeyModelUi>,
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Ids must be unique within rows, because lazy lists reject duplicate keys. Keys also keep
    // item state attached to its model when the filter reorders or drops rows.
    items(rows, key = { it.id }) { model ->
        ProviderModelItem(rows, model, state, onAction)
    }
}

@Composable
private fun ColumnScope.LocalAiCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi,
    onOpenPlanBilling: () -> Unit,
    unsupported: Boolean,
) {
    // The status area is shown only when local AI is not marked unsupported.
    LocalAiSettings(state, onAction, access, onOpenPlanBilling, statusShown = !unsupported)
}

@Composable
private fun LocalAiSettingsDetails(state: AiSettingsUiState) {
    AppText(
        text = localAiDetailsText(state.localStats),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}
