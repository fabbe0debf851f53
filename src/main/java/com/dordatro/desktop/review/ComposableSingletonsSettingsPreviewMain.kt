package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.features.settings.AiSettingsScreen
import com.dordatro.desktop.features.settings.DownloadsSettingsScreen
import com.dordatro.desktop.features.settings.PlanBillingScreen
import com.dordatro.desktop.features.settings.PrivacySettingsScreen
import com.dordatro.desktop.features.settings.UpdatesSection

/**
 * Sidebar rendered from the fake shell data in SettingsPreview.
 */
@Composable
private fun PreviewSidebarContent() {
    PreviewSidebar(SettingsPreview.shell)
}

/** AI settings screen with fake data and a no-op action handler. */
@Composable
private fun AiSettingsContent() {
    // The no-op handler is wrapped in remember so every recomposition passes the same lambda
    // instance instead of a fresh one. The other screens below do the same.
    AiSettingsScreen(
        SettingsPreview.ai,
        remember { { } },
    )
}

/** Plan & billing screen with fake data and a no-op action handler. */
@Composable
private fun PlanBillingContent() {
    PlanBillingScreen(
        SettingsPreview.plan,
        remember { { } },
    )
}

/** Updates section with fake data and a no-op action handler. */
@Composable
private fun UpdatesContent() {
    UpdatesSection(
        SettingsPreview.updates,
        remember { { } },
    )
}

/** Downloads screen with fake data and a no-op action handler. */
@Composable
private fun DownloadsSettingsContent() {
    DownloadsSettingsScreen(
        SettingsPreview.downloads,
        remember { { } },
    )
}

/** Privacy screen rendered with fixed arguments and no-op toggle handlers. */
@Composable
private fun PrivacySettingsContent() {
    PrivacySettingsScreen(
        true,
        "3f2b8c1e-0d4a-4f6b-9a7e-2c5d1e8f0a9b",
        remember { { } },
        false,
        remember { { } },
    )
}

/** The preview settings window content: [SettingsFrame] with the Appearance pane selected. */
@Composable
private fun FrameWindowScope.SettingsWindowContent() {
    SettingsFrame(SettingsPane.Appearance)
}

@Composable
private fun ApplicationScope.SettingsApplicationContent() {
    // Keyed on the application scope, so the close callback stays the same object across
    // recompositions and is rebuilt only if the scope changes. Closing this window exits the whole
    // application.
    val close = remember(this) { ::exitApplication }
    // The window opens at 1280 by 800 dp, which scales with display density.
    Window(
        onCloseRequest = close,
        title = "Dordatro — Settings preview (fake data)",
        state = rememberWindowState(width = 1280.dp, height = 800.dp),
    ) {
        SettingsWindowContent()
    }
}
