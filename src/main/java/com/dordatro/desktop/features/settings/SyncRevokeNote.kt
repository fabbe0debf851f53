package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText

/** The revoke warning — data already synced off-device cannot be remotely erased. */
@Composable
private fun SyncRevokeNote() {
    // Uses AppText's default role and tone, unlike the other notes.
    AppText(
        "Revoking cuts off all future access. Data already synced to that device cannot be remotely erased.",
    )
}
