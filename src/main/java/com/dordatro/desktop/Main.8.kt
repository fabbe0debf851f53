package com.dordatro.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupError
import com.dordatro.desktop.app.composition.RealAssetSetupOperations
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.features.brains.BrainAction
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.firstrun.AssetSetupPhase
import com.dordatro.desktop.features.firstrun.AssetSetupScreen
import com.dordatro.desktop.features.firstrun.AssetSetupViewModel
import com.dordatro.desktop.features.firstrun.onboarding.FirstRunTheme
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator

@Composable
private fun CenteredMessage(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(message) }
}

private fun requestNewBrain(shellViewModel: AppShellViewModel, brainViewModel: BrainViewModel) {
    // When the shell handles the request for a team workspace, the brain view model never sees the
    // click.
    if (!shellViewModel.redirectNewBrainForTeamWorkspace()) {
        brainViewModel.onAction(BrainAction.NewBrainClicked)
    }
}

@Composable
private fun AssetSetup(
    runtime: AppRuntime,
    onboarding: OnboardingCoordinator,
    upgrade: Boolean,
    onQuit: () -> Unit,
) {
    // Dependencies can still be null while the runtime starts; returning here is what lets the
    // requireNotNull calls below hold.
    val assets = runtime.dependencies?.assetComponents()
    if (assets == null) {
        CenteredMessage("Loading…")
        return
    }
    // Keyed on the asset components, so the view model and its setup progress survive
    // recomposition and are rebuilt only when a different component set appears.
    val viewModel = remember(assets) {
        AssetSetupViewModel(
            scope = runtime.scope,
            operations = RealAssetSetupOperations(assets),
            logger = requireNotNull(runtime.dependencies).logger,
            upgrade = upgrade,
            onCompleted = runtime::continueAfterAssets,
            onQuit = onQuit,
        )
    }
    val state by viewModel.state.collectAsState()
    val settings = requireNotNull(runtime.dependencies).settingsStore.settings.collectAsState(initial = null)
    // A failed, non-retrying setup needs the user's attention before onboarding can continue.
    val needsPerson = state.phase.let { it is AssetSetupPhase.Failed && !it.retrying }
    // Before settings load, the value is null and counts as onboarding not completed, so a fresh
    // install starts on the onboarding path. Upgrades always skip it.
    if (!upgrade && settings.value?.onboardingCompletedAt == null && !needsPerson) {
        // Created once while this branch stays in composition, so onboarding progress is not reset
        // by state changes.
        val onboardingViewModel = remember { onboarding.viewModel(runtime) }
        val onboardingState by onboardingViewModel.state.collectAsState()
        FirstRunTheme(settings.value) { assetSetupOnboarding(onboardingViewModel, onboarding, onboardingState) }
        return
    }
    AssetSetupScreen(state, viewModel.hasExistingLibrary, viewModel::onAction)
}

/**
 * The when must cover every startup error, so a new case needs its own message here.
 */
private fun startupErrorMessage(error: AppStartupError): String = when (error) {
    AppStartupError.StorageUnavailable ->
        "Dordatro could not prepare its local storage. Your data is untouched. Please restart the app."
    AppStartupError.AppDataNotWritable ->
        "Dordatro cannot write to its data folder. Check the folder's permissions, then restart the app."
    AppStartupError.DatabaseKeyUnavailable ->
        "Dordatro could not access its secure key in the system keychain. Your data is untouched. Please restart the app."
    AppStartupError.DatabaseOpenFailed ->
        "Dordatro could not open its local database. Your data has not been modified. Please restart the app."
    AppStartupError.DatabaseMigrationFailed ->
        "This workspace was created by a newer version of Dordatro. Please update the app; your data is untouched."
}
