package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DashedActionRow
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.TextRole

@Composable
private fun ConnectRow(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Menu visibility lives only in this composable, so each item sets it false itself before
    // dispatching its action.
    var open by remember { mutableStateOf(false) }
    // Falls back to a single inert entry when every provider is already connected.
    val items = (state.connectable.map { p ->
        MenuItem(
            label = Strings.ownKeyProviderItem(p.displayName, p.keySaved),
            onClick = { open = false; onAction(AiSettingsAction.ConnectProvider(p.tag)) },
        )
    }.ifEmpty {
        // The custom endpoint entry is still appended after this disabled one, so the menu always
        // has an active choice.
        listOf(MenuItem(label = "Every provider is already on the list.", onClick = {}, enabled = false))
    }) + MenuItem(
        label = "Custom Endpoint…",
        isAccent = true,
        isSelected = state.customSelected,
        onClick = { open = false; onAction(AiSettingsAction.CustomEndpointOpened) },
    )
    // The Box lets the menu position itself against the dashed row that opens it.
    Box {
        DashedActionRow(text = "Connect another provider", onClick = { open = true })
        AppMenu(expanded = open, onDismiss = { open = false }, items = items)
    }
}

@Composable
private fun CustomSummary(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    AppText(
        "For technical users: any OpenAI-compatible endpoint. Leave both fields empty to use " +
            "OpenRouter. For any other address, also type the model name your provider uses.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
    AppButton("Custom Endpoint", onClick = { onAction(AiSettingsAction.CustomEndpointOpened) })
    // The connection test appears only once a status exists.
    state.ownKeyAgentStatus?.let { ConnectionTestSection(it, state, onAction) }
}
