package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.features.settings.AiSettingsScreen
import com.dordatro.desktop.features.settings.AiSettingsViewModel
import com.dordatro.desktop.features.settings.DownloadsSettingsScreen
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingScreen
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.PrivacySettingsScreen
import com.dordatro.desktop.features.settings.SyncDevicesViewModel
import com.dordatro.desktop.features.settings.SyncSettingsScreen
import com.dordatro.desktop.features.settings.SyncSettingsViewModel
import com.dordatro.desktop.features.settings.UpdatesSection
import com.dordatro.desktop.features.update.UpdateViewModel

// ─── Settings detail panes ───────────────────────────────────────────────────────
//
// Each settings navigation destination renders one settings screen. An entry whose ViewModel
// may not be available yet shows a loading message instead.

@Composable
private fun settingsAiScreen(
    aiSettingsViewModel: AiSettingsViewModel,
    shellViewModel: AppShellViewModel,
) {
    // Reading through the delegate recomposes this pane whenever the ViewModel emits a new
    // uiState.
    val state by aiSettingsViewModel.uiState.collectAsState()
    // Each callback is remembered with its ViewModel as the key. A bound method reference or
    // lambda would otherwise be a new object on every recomposition. A different ViewModel
    // instance produces a fresh callback instead of one still bound to the old ViewModel.
    AiSettingsScreen(
        state = state,
        onRefresh = remember(aiSettingsViewModel) { aiSettingsViewModel::refresh },
        onViewPlanBilling = remember(shellViewModel) {
            { shellViewModel.openSettings(SettingsPane.PlanBilling) }
        },
    )
}

@Composable
private fun settingsPlanBillingScreen(planBillingViewModel: PlanBillingViewModel) {
    val state by planBillingViewModel.uiState.collectAsState()
    PlanBillingScreen(
        state = state,
        onAction = remember(planBillingViewModel) { planBillingViewModel::onAction },
    )
}

@Composable
private fun settingsSyncScreen(
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    shellViewModel: AppShellViewModel,
    planBillingViewModel: PlanBillingViewModel,
) {
    val state by syncSettingsViewModel.uiState.collectAsState()
    // Devices state is collected separately, so either flow updating recomposes the sync screen.
    val devicesState by syncDevicesViewModel.uiState.collectAsState()
    SyncSettingsScreen(
        state = state,
        onRefresh = remember(syncSettingsViewModel) { syncSettingsViewModel::refresh },
        devicesState = devicesState,
        onRefreshDevices = remember(syncDevicesViewModel) { syncDevicesViewModel::refresh },
        onViewPlanBilling = remember(shellViewModel) {
            { shellViewModel.openSettings(SettingsPane.PlanBilling) }
        },
        onSignIn = remember(shellViewModel, planBillingViewModel) {
            {
                // Navigate before dispatching SignIn, so the Plan & Billing pane is already
                // showing when the sign-in action starts. Both lambdas are keyed on the two
                // ViewModels, so a new instance of either rebuilds this callback.
                shellViewModel.openSettings(SettingsPane.PlanBilling)
                planBillingViewModel.onAction(PlanBillingAction.SignIn)
            }
        },
    )
}

@Composable
private fun settingsUpdateScreen(updateViewModel: UpdateViewModel) {
    val state by updateViewModel.uiState.collectAsState()
    UpdatesSection(
        updateState = state,
        onCheckForUpdates = remember(updateViewModel) { updateViewModel::onCheckForUpdatesClicked },
    )
}

@Composable
private fun settingsDownloadsScreen(downloadsSettingsViewModel: DownloadsSettingsViewModel?) {
    // No DownloadsSettingsViewModel yet shows a placeholder and returns before uiState is read. A
    // later recomposition with a non-null ViewModel renders the real screen.
    if (downloadsSettingsViewModel == null) {
        CenteredMessage("Loading…")
        return
    }
    val downloadsState by downloadsSettingsViewModel.uiState.collectAsState()
    DownloadsSettingsScreen(
        state = downloadsState,
        onChange = remember(downloadsSettingsViewModel) { downloadsSettingsViewModel::applyChange },
    )
}

/**
 * The bare "Privacy & Data" body, as an embeddable screen for the settings pane.
 */
@Composable
private fun settingsPrivacyScreen(
    reportsEnabled: Boolean,
    installId: String?,
    onReportsEnabledChange: (Boolean) -> Unit,
    helpDocsSearchAllowed: Boolean,
    onHelpDocsSearchAllowedChange: (Boolean) -> Unit,
) {
    // Pure pass-through: the caller owns both privacy values and applies their changes.
    PrivacySettingsScreen(
        reportsEnabled = reportsEnabled,
        installId = installId,
        onReportsEnabledChange = onReportsEnabledChange,
        helpDocsSearchAllowed = helpDocsSearchAllowed,
        onHelpDocsSearchAllowedChange = onHelpDocsSearchAllowedChange,
    )
}
