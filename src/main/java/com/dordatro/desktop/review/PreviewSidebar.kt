package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.Sidebar

/** Renders the app sidebar for the given state with all callbacks as no-ops. */
@Composable
fun PreviewSidebar(
    state: AppShellUiState,
    accessory: (@Composable () -> Unit)? = null,
) {
    // The four positional lambdas are no-op callbacks.
    Sidebar(
        state,
        {},
        {},
        {},
        {},
        accessory = accessory,
    )
}
