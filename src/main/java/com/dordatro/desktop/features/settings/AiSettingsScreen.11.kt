package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FieldKind
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Base URL + model, with a button that saves the endpoint.
 */
@Composable
private fun EndpointSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // This is a controlled field: typing only emits an action, and the text changes once the
    // state's baseUrl is updated.
    AppTextField(
        value = state.baseUrl,
        onValueChange = { onAction(AiSettingsAction.EndpointBaseUrlChanged(it)) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "Base URL",
        placeholder = state.baseUrlPlaceholder,
        kind = FieldKind.Uri,
    )
    AppText(
        "The address up to /v1. Dordatro adds /chat/completions itself.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
    AppTextField(
        value = state.modelId,
        onValueChange = { onAction(AiSettingsAction.EndpointModelChanged(it)) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "Model",
        placeholder = if (AIProviderSettings.usesOpenRouter(state.baseUrl)) {
            state.modelPlaceholder
        } else {
            "The model name from your provider (required)"
        },
    )
    // Only an operation in progress disables this button, so empty URL or model fields can still
    // be submitted.
    AppButton(
        label = "Save Endpoint",
        onClick = { onAction(AiSettingsAction.SaveEndpointClicked) },
        enabled = !state.inProgress,
    )
}

/**
 * The API key section: saved state, unavailable caption, password field,
 * the Save Key group, and the test-connection affordance.
 */
@Composable
private fun ApiKeySection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    AppText(
        if (state.keyIsSet) {
            "An API key is saved in your system keychain."
        } else {
            "No API key saved yet."
        },
    )
    if (state.secretStoreUnavailable) {
        AppText(
            "Dordatro could not access the system keychain to read your AI key. " +
                "Restart the app and try again.",
            role = TextRole.Caption,
            tone = ContentTone.Error,
        )
    }
    AppTextField(
        value = state.apiKeyInput,
        onValueChange = { onAction(AiSettingsAction.ApiKeyInputChanged(it)) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "API Key",
        kind = FieldKind.Secret,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        AppButton(
            label = "Save Key",
            onClick = { onAction(AiSettingsAction.SaveKeyClicked) },
            style = ButtonStyle.Primary,
            enabled = !state.inProgress && state.apiKeyInput.isNotBlank(),
        )
        // Clear Key appears only when a key is saved.
        if (state.keyIsSet) {
            AppButton(
                label = "Clear Key",
                onClick = { onAction(AiSettingsAction.ClearKeyClicked) },
                enabled = !state.inProgress,
            )
        }
    }
    // The connection test section is shown only when ownKeyAgentStatus is non-null.
    state.ownKeyAgentStatus?.let { status -> ConnectionTestSection(status, state, onAction) }
}
