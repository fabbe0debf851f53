/*
 * Renders one fixed, non-interactive line of body text with no parameters or state.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole

/** Note about the one-time local AI download. */
@Composable
private fun AiSettingsLocalAiNote() {
    // Wording is a hard-coded literal, so text changes are made directly here.
    AppText(
        "Dordatro downloads this once. After that, local AI works without internet.",
        role = TextRole.Body,
        tone = ContentTone.Secondary,
    )
}
