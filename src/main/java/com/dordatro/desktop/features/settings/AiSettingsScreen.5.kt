package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole

@Composable
private fun CustomEndpointSheet(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // One remembered lambda serves both dismiss and Done, so either way the same close action is
    // sent.
    val close = remember(onAction) { { onAction(AiSettingsAction.CustomEndpointClosed) } }
    AppDialog(
        title = "Custom Endpoint",
        onDismiss = close,
        confirmAction =
            DialogAction(
                label = "Done",
                onClick = close,
            ),
        scrollable = true,
    ) {
        CustomEndpoint(state, onAction)
    }
}

@Composable
private fun ProviderKeySection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Nothing to show until a provider is selected.
    val provider = state.selectedProvider ?: return
    val providerId = state.selectedProviderId
    // Keyed on the provider id, so switching providers hides the Replace entry again instead of
    // carrying it over.
    val showKeyEntry = remember(providerId) { mutableStateOf(false) }
    val running = state.keyValidation == KeyValidationUi.Running

    // Shown alongside the rows below, not instead of them, so the key entry stays reachable.
    if (state.secretStoreUnavailable) {
        AppText(
            "Dordatro could not access the system keychain to read your AI key. Restart the app and try again.",
            color = ContentTone.Error,
            role = TextRole.Caption,
        )
    }
    if (state.keyIsSet) {
        AppText(
            "An API key is saved in your system keychain.",
            color = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        // Replace and the other saved-key actions are disabled while a key check runs or another
        // operation is in progress.
        SavedKeyActions(showKeyEntry.value, { showKeyEntry.value = true }, !running && !state.inProgress, onAction)
    }
    // Remove Account: disconnect the selected provider.
    if (state.selectedRemovable) {
        // Keyed on the whole state, so the click always disconnects the provider selected at the
        // latest recomposition.
        AppButton(
            label = "Remove Account",
            onClick = remember(onAction, state) { { onAction(AiSettingsAction.ProviderDisconnected(state.selectedProviderId)) } },
            style = ButtonStyle.Quiet,
            enabled = !running && !state.inProgress,
        )
    }
    if (!state.keyIsSet) {
        AppText("Paste this provider's key to start using it.", color = ContentTone.Error, role = TextRole.Caption)
    }
    // Paste the key when there isn't one yet, or when you chose Replace.
    if (!state.keyIsSet || showKeyEntry.value) {
        KeyEntry(state, provider, running, onAction)
    }
    // Key status row; retry is offered only for a retryable state.
    ownKeyKeyStatus(state)?.let { status ->
        StatusLine(
            kind = status.kind,
            message = status.text,
            actionLabel = "Try Again".takeIf { status.retry },
            onAction = remember(onAction) { { onAction(AiSettingsAction.RefreshModelsClicked) } }.takeIf { status.retry },
            isError = status.kind == StatusKind.Error,
        )
    }
}
