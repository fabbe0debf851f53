/*
 * Renders a fixed caption-sized, secondary-toned paragraph with no parameters or state.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole

/** Privacy note on what Auto Sync checks and from where. */
@Composable
private fun PrivacyAutoSyncNote() {
    // The three literal pieces are joined with +, so each piece must keep its trailing space or
    // words run together.
    AppText(
        "When Auto Sync is on, Dordatro checks your saved web pages from this " +
            "computer about once a day, like a browser would. Files are checked on " +
            "this computer only; nothing about them is sent anywhere.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}
