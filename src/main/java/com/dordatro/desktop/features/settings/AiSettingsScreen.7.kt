package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FieldKind
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

// Lays out the API key field and its action buttons.
@Composable
private fun KeyEntry(state: AiSettingsUiState, provider: OwnKeyProviderUi, running: Boolean, onAction: (AiSettingsAction) -> Unit) {
    run {
        // Enter in the field and the Save Key button share this gate, so a blank or
        // whitespace-only key, an unavailable secret store, or any run in progress blocks saving
        // either way.
        val savable =
            !running && !state.inProgress && !state.secretStoreUnavailable && state.apiKeyInput.isNotBlank()
        // The field stays editable while a run is in progress; only saving is held back until it
        // ends.
        AppTextField(
            value = state.apiKeyInput,
            onValueChange = { onAction(AiSettingsAction.ApiKeyChanged(it)) },
            labelText = "API key",
            placeholder = "Paste the key from your provider's website.",
            enabled = !state.secretStoreUnavailable,
            fieldKind = FieldKind.Secret,
            onSubmit = { if (savable) onAction(AiSettingsAction.SaveKeyClicked) },
            modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        )
        // The prefix warning is advisory and does not affect whether the key can be saved.
        if (state.keyPrefixWarning) {
            AppText(
                Strings.ownKeyPrefixWarning(provider.displayName),
                tone = ContentTone.Warn,
                role = TextRole.Caption,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            AppButton(
                text = "Save Key",
                onClick = { onAction(AiSettingsAction.SaveKeyClicked) },
                enabled = savable,
                style = ButtonStyle.Primary,
            )
            // Cancel appears only while running, when Save Key is disabled.
            if (running) {
                AppButton(
                    text = "Cancel",
                    onClick = { onAction(AiSettingsAction.OwnKeyCancelClicked) },
                    style = ButtonStyle.Quiet,
                )
            }
            // Shown only for providers that have a key console URL.
            if (provider.keyConsoleUrl != null) {
                AppButton(
                    text = "Get a Key",
                    onClick = { onAction(AiSettingsAction.OpenKeyConsoleClicked) },
                    style = ButtonStyle.Quiet,
                )
            }
        }
    }
}
