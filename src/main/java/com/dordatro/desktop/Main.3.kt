package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.SettingsScreen
import com.dordatro.desktop.features.settings.AiSettingsViewModel
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.SyncDevicesViewModel
import com.dordatro.desktop.features.settings.SyncSettingsViewModel
import com.dordatro.desktop.features.support.SupportSettingsPane
import com.dordatro.desktop.features.update.UpdateViewModel
import com.dordatro.desktop.ui.Strings

/**
 * Every pane body is handed over as a lambda, so SettingsScreen decides which one to compose for
 * the active pane.
 */
@Composable
private fun SettingsDestination(
    pane: SettingsPane,
    shellViewModel: AppShellViewModel,
    aiSettingsViewModel: AiSettingsViewModel,
    planBillingViewModel: PlanBillingViewModel,
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    updateViewModel: UpdateViewModel,
    downloadsSettingsViewModel: DownloadsSettingsViewModel?,
    reportsEnabled: Boolean,
    installId: String,
    onReportsEnabledChange: (Boolean) -> Unit,
    helpDocsSearchAllowed: Boolean,
    onHelpDocsSearchAllowedChange: (Boolean) -> Unit,
    // Defaults to the feature-module support pane.
    supportPane: @Composable () -> Unit = { SupportSettingsPane() },
) {
    // Both states are collected whichever pane is shown, because the chrome controls and the AI
    // subtitle read them on every recomposition.
    val shellState by shellViewModel.uiState.collectAsState()
    val aiSettingsState by aiSettingsViewModel.uiState.collectAsState()

    // Per-pane subtitle shown under the settings title.
    val subtitle = when (pane) {
        // This when has no else branch, so adding a SettingsPane value will not compile until it
        // gets a subtitle here.
        SettingsPane.Appearance -> "How Dordatro looks and reads. Changes apply as you make them."
        // Follows the AI view model's current route, so the subtitle changes with it; with no
        // route it falls back to the fixed sentence.
        SettingsPane.Ai -> aiSettingsState.answeringRoute?.let { route ->
            // Same wording as the ask-bar route badge.
            Strings.askRouteBadge(Strings.aiRouteShortName(route))
        } ?: "Choose how Dordatro answers your questions."
        SettingsPane.PlanBilling -> "Your Dordatro account, your plan, and what you have bought."
        SettingsPane.Sync -> "Move your knowledge between your own devices, end-to-end encrypted."
        SettingsPane.Updates -> "Which version you are on, and how new ones arrive."
        SettingsPane.Downloads -> "What this version needs, what is here, and how to fetch the rest."
        SettingsPane.Privacy -> "What Dordatro sends to help fix problems, and how to turn it off."
        SettingsPane.Support -> "How to reach us, and what to send when something goes wrong."
    }

    // The account links in the AI and Sync panes both jump to PlanBilling through the shell, which
    // keeps navigation in one place. The downloads view model may be null and is passed through to
    // its pane as it is.
    SettingsScreen(
        active = pane,
        onNavigate = shellViewModel::openSettings,
        onBack = shellViewModel::closeSettings,
        subtitle = subtitle,
        // True when the downloads state lists missing items; false without a downloads view model.
        downloadsHasMissing = downloadsSettingsViewModel?.uiState?.collectAsState()?.value?.missing?.isNotEmpty() == true,
        textScale = shellState.chrome.textScale,
        onTextScaleChange = shellViewModel::setTextScale,
        reduceMotion = shellState.chrome.reduceMotion,
        onReduceMotionChange = shellViewModel::setReduceMotion,
        confirmQuit = shellState.chrome.confirmQuit,
        onConfirmQuitChange = shellViewModel::setConfirmQuit,
        appearance = shellState.chrome.appearance,
        onAppearanceChange = shellViewModel::setAppearance,
        accent = shellState.chrome.accent,
        onAccentChange = shellViewModel::setAccent,
        aiPane = {
            AiSettingsPane(
                viewModel = aiSettingsViewModel,
                onOpenAccount = { shellViewModel.openSettings(SettingsPane.PlanBilling) },
            )
        },
        billingPane = {
            PlanBillingPane(viewModel = planBillingViewModel)
        },
        syncPane = {
            SyncSettingsPane(
                viewModel = syncSettingsViewModel,
                devicesViewModel = syncDevicesViewModel,
                billingViewModel = planBillingViewModel,
                onOpenVaultSettings = { shellViewModel.openSettings(SettingsPane.Ai) },
                onOpenFolder = shellViewModel::openVault,
                onOpenAccount = { shellViewModel.openSettings(SettingsPane.PlanBilling) },
            )
        },
        updatesPane = {
            UpdatesSettingsPane(viewModel = updateViewModel)
        },
        downloadsPane = {
            DownloadsSettingsPane(viewModel = downloadsSettingsViewModel)
        },
        privacyPane = {
            PrivacySettingsPane(
                reportsEnabled = reportsEnabled,
                onReportsEnabledChange = onReportsEnabledChange,
                installId = installId,
                helpDocsSearchAllowed = helpDocsSearchAllowed,
                onHelpDocsSearchAllowedChange = onHelpDocsSearchAllowedChange,
            )
        },
        supportPane = supportPane,
    )
}
