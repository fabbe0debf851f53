package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.data.team.RetiredTeamBrainReason
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.settings.DeviceStandingBanner
import com.dordatro.desktop.features.settings.DownloadsSettingsAction
import com.dordatro.desktop.features.settings.DownloadsBanner
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.team.LostBrainBanner
import com.dordatro.desktop.features.update.UpdateBanner
import com.dordatro.desktop.features.update.UpdateUiState
import com.dordatro.desktop.features.update.UpdateViewModel
import com.dordatro.desktop.ui.components.SidebarPrimaryButton
import com.dordatro.desktop.ui.design.Platform

@Composable
private fun readyAppNewChatButton(
    askViewModel: AskViewModel,
    shellViewModel: AppShellViewModel,
    destination: com.dordatro.desktop.app.navigation.AppDestination,
) {
    // Preselect the open brain when in BrainDetail; otherwise start a new chat.
    SidebarPrimaryButton(
        label = "New Chat",
        onClick = {
            val detailBrainId = (destination as? AppDestination.BrainDetail)?.brainId
            if (detailBrainId != null) {
                // The chosen brain is preselected in place of the plain new-chat action;
                // navigation to Ask follows in both cases.
                askViewModel.preselectBrain(detailBrainId)
            } else {
                askViewModel.onAction(AskAction.NewChatClicked)
            }
            shellViewModel.navigateTo(AppDestination.Ask)
        },
        shortcut = Platform.shortcutLabel("N"),
    )
}

// Update, device-standing, lost-brain and downloads banners.
@Composable
private fun readyAppBanners(
    updateViewModel: UpdateViewModel,
    dependencies: AppDependencies,
    downloadsSettingsViewModel: DownloadsSettingsViewModel?,
    shellViewModel: AppShellViewModel,
    updateState: State<UpdateUiState>,
) {
    UpdateBanner(updateState.value.bar, updateViewModel::onAction)

    // Device standing notice: links to plan billing and can be dismissed.
    val standing by dependencies.deviceStandingNotice.collectAsState()
    // While the notice is null, no standing banner is drawn.
    standing?.let { standingNotice ->
        DeviceStandingBanner(
            standingNotice,
            { shellViewModel.openSettings(SettingsPane.PlanBilling) },
            dependencies::dismissDeviceStandingNotice,
        )
    }

    // Lost team brains are shown one at a time, starting with the first.
    val lost by dependencies.lostBrains.collectAsState()
    lost.firstOrNull()?.let { brain ->
        LaunchedEffect(brain.brainId) {
            // Keyed on the brain id, so the retirement is reported once per brain reaching the
            // front of the list, not on every recomposition; dismissing it makes the next brain
            // run this again.
            shellViewModel.onBrainRetired(brain.brainId)
        }
        // The overrides hint is shown only when the brain was deleted for the whole team.
        LostBrainBanner(
            brainName = brain.name,
            onDismiss = { dependencies.dismissLostBrain(brain.brainId) },
            overridesHint = brain.reason == RetiredTeamBrainReason.DELETED_FOR_TEAM,
        )
    }

    // Shown while models are missing; starts downloading all and opens the
    // Downloads settings.
    val downloadsState = downloadsSettingsViewModel?.uiState?.collectAsState()
    // Without a downloads view model there is no state to read, so this falls back to false and
    // the banner stays hidden.
    val missingModels = downloadsState?.value?.missing?.isNotEmpty() ?: false
    DownloadsBanner(
        visible = missingModels,
        onDownload = {
            downloadsSettingsViewModel?.onAction(DownloadsSettingsAction.DownloadAll)
            shellViewModel.openSettings(SettingsPane.Downloads)
        },
    )
}

/**
 * Binds runtime and dependencies so the settings UI gets a plain Boolean callback.
 */
private fun reportsToggle(runtime: AppRuntime, dependencies: AppDependencies): (Boolean) -> Unit =
    { setReportsEnabled(runtime, dependencies, it) }

private fun helpDocsToggle(runtime: AppRuntime, dependencies: AppDependencies): (Boolean) -> Unit =
    { setHelpDocsSearchAllowed(runtime, dependencies, it) }

// Importing from Classic is offered only outside team workspaces.
@Composable
private fun readyAppSupportPane(
    dependencies: AppDependencies,
    debugReset: LocalStateReset,
    onCloseWindow: () -> Unit,
    classicImportOpen: MutableState<Boolean>,
    shellState: State<AppShellUiState>,
) {
    // The caller owns classicImportOpen; this pane only sets it to true, and the import is
    // disabled while the active workspace is a team one.
    SupportPane(
        dependencies = dependencies,
        debugReset = debugReset,
        onQuit = onCloseWindow,
        onImportFromClassic = { classicImportOpen.value = true },
        canImportFromClassic = !shellState.value.activeWorkspaceIsTeam,
    )
}
