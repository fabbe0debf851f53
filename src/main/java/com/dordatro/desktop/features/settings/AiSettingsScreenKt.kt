/*
 * Renders parts of the AI settings screen as stateless Compose content. Each function reads only
 * from the AiSettingsUiState it is given and reports every user choice by wrapping it in an
 * AiSettingsAction passed to onAction. Nothing here changes the state itself, so a radio or switch
 * only appears changed once the caller passes in a new state. The plain helpers do the same
 * wrapping for text input.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.SwitchRow
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
internal fun modelPickerContent(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // selectableGroup groups the radio rows for accessibility semantics. Which row is selected
    // comes only from comparing localModelId with each row, so if two choices share an id, both
    // show as selected.
    Column(modifier = Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        // A null model id means the app picks the model automatically.
        RadioRow(
            label = "Choose for me",
            selected = state.localModelId == null,
            onSelect = { onAction(AiSettingsAction.LocalModelChosen(null)) },
            description = "Picks the best model this computer can run comfortably.",
        )
        // Rows appear in the list's order. The size is whole MiB by integer division, so
        // 1,610,612,736 bytes gives 1536, and anything under 1,048,576 bytes gives 0.
        state.localModels.forEach { choice ->
            RadioRow(
                // Size is shown in MiB.
                label = Strings.localAiModelLabel(choice.displayName, choice.sizeBytes / 1_048_576L),
                selected = state.localModelId == choice.id,
                onSelect = { onAction(AiSettingsAction.LocalModelChosen(choice.id)) },
                description = Strings.localAiModelDescription(choice.summary, choice.recommended, choice.comfortable),
            )
        }
    }
    // The caption sits outside the Column, so the layout that calls this function places it, and
    // it gets no xs spacing.
    AppText(
        "Changing this downloads nothing now. It applies when you next set up Local AI.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}

/**
 * Wraps the typed device name in an action and forwards it unchanged; the base URL, model and API
 * key helpers below follow the same pattern.
 */
internal fun activationDeviceNameChanged(onAction: (AiSettingsAction) -> Unit, it: String) = onAction(AiSettingsAction.ActivationDeviceNameChanged(it))

@Composable
internal fun cloudProtectionContent(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // The switch shows state.cloudPiiProtection and sends the requested new value, not a toggle of
    // the old one.
    SwitchRow(
        label = "Protect personal information when using cloud AI",
        checked = state.cloudPiiProtection,
        onCheckedChange = { onAction(AiSettingsAction.CloudPiiProtectionChanged(it)) },
        description = "Names, contact details and identifiers found in your sources and question are replaced with placeholders before anything leaves this device, and restored in the answer.",
    )
}

@Composable
internal fun doubleCheckContent(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // Both switches pass label, checked state and callback by position, and each callback forwards
    // the new checked value.
    SwitchRow(
        "Double-check answers",
        state.doubleCheckAnswers,
        { onAction(AiSettingsAction.DoubleCheckChanged(it)) },
        description = "Checks every sentence against your sources before showing the answer. Slower and uses more credits. Not used with the Local model.",
    )
    SwitchRow(
        "Show inline citations",
        state.showInlineCitations,
        { onAction(AiSettingsAction.InlineCitationsChanged(it)) },
        description = "Shows a small number in the answer wherever a source is quoted. Off, the answer reads clean and its sources stay listed under it.",
    )
}

internal fun baseUrlChanged(onAction: (AiSettingsAction) -> Unit, it: String) = onAction(AiSettingsAction.BaseUrlChanged(it))

internal fun modelChanged(onAction: (AiSettingsAction) -> Unit, it: String) = onAction(AiSettingsAction.ModelChanged(it))

/**
 * The API key text goes into the action as typed, with no trimming or checks here.
 */
internal fun apiKeyInputChanged(onAction: (AiSettingsAction) -> Unit, it: String) = onAction(AiSettingsAction.ApiKeyInputChanged(it))
