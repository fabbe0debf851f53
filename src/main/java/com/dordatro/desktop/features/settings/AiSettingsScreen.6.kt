package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.design.DordatroSpacing

// Replace and remove buttons for a saved key; "Replace Key" is hidden while a replacement is in progress.
@Composable
private fun SavedKeyActions(
    replacing: Boolean,
    onReplace: () -> Unit,
    enabled: Boolean,
    onAction: (AiSettingsAction) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        if (!replacing) {
            // Both buttons share one enabled flag, so neither can be pressed alone.
            AppButton("Replace Key", onClick = onReplace, enabled = enabled)
        }
        // Remove Key stays visible even during a replacement, and is sent as an AiSettingsAction
        // rather than through a local callback like onReplace.
        AppButton(
            "Remove Key",
            onClick = { onAction(AiSettingsAction.ClearKeyClicked) },
            enabled = enabled,
        )
    }
}
