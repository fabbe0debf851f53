/*
 * Two private composables turn the ready app's current top-level destination into screen content.
 * ReadyAppDestination builds callbacks that keep the same instance across recompositions (open
 * vault, show plans, and a per-vault preview view model lookup) and passes them to
 * DestinationContent, together with lambdas for contacts and settings content. The settings lambda
 * forwards its pane to ReadyAppSettingsPane, which reads the current settings to work out the
 * reporting flag, the install id and the help-docs search flag before handing everything to
 * SettingsDestination. Preview view models are cached in the caller-owned protectedNamesViewModels
 * map, so that map controls how long they live.
 */
package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.home.HomeViewModel
import com.dordatro.desktop.features.settings.AiSettingsViewModel
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.SyncDevicesViewModel
import com.dordatro.desktop.features.settings.SyncSettingsViewModel
import com.dordatro.desktop.features.update.UpdateViewModel

/** Lays out the given settings [pane] with the reporting and help-docs search toggles. */
@Composable
private fun ReadyAppSettingsPane(
    shellViewModel: AppShellViewModel,
    aiSettingsViewModel: AiSettingsViewModel,
    planBillingViewModel: PlanBillingViewModel,
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    updateViewModel: UpdateViewModel,
    downloadsSettingsViewModel: DownloadsSettingsViewModel,
    runtime: AppRuntime,
    dependencies: AppDependencies,
    settingsDelegate: State<AppSettings>,
    debugReset: LocalStateReset,
    onCloseWindow: () -> Unit,
    classicImportOpenDelegate: MutableState<Boolean>,
    shellStateDelegate: State<*>,
    pane: SettingsPane
) {
	// The settings value can be null, so every read below goes through safe calls.
	val value_ = settingsValue(settingsDelegate)
	// With a null settings value, reporting is shown as on.
	val reportsOn = value_?.reportsOn ?: true
	// The install id stays null when no settings value is available.
	val reportingInstallId = settingsValue(settingsDelegate)?.reportingInstallId
	// Keying remember on runtime and dependencies keeps one lambda instance across recompositions
	// until either of them changes.
	val onToggleReportsOn = remember(runtime, dependencies) {
		{ it: Boolean ->
			toggleReportsOn(runtime, dependencies, it)
			// The explicit Unit makes this lambda return Unit whatever toggleReportsOn returns.
			Unit
		}
	}
	// Each step is null-safe: missing settings, a missing choice map or a missing key all end in
	// null.
	val value1 = settingsValue(settingsDelegate)
	val value2 = value1?.runPromptChoices
	val value3 = value2?.get(HelpDocsSearchPrompt.KIND)
	// The toggle is on only when the stored choice equals ALLOW. For example, a map with no entry
	// for KIND gives null here, so the toggle is off.
	val helpDocsSearchTurnedOn = value3 == HelpDocsSearchPrompt.ALLOW
	val onToggleHelpDocsSearch = remember(runtime, dependencies) {
		{ it: Boolean ->
			toggleHelpDocsSearch(runtime, dependencies, it)
			Unit
		}
	}
	// The trailing lambda puts SettingsExtras inside the settings content, with the debug reset,
	// window close and classic-import state passed through unchanged.
	SettingsDestination(
        pane = pane,
        shellViewModel = shellViewModel,
        aiSettingsViewModel = aiSettingsViewModel,
        planBillingViewModel = planBillingViewModel,
        syncSettingsViewModel = syncSettingsViewModel,
        syncDevicesViewModel = syncDevicesViewModel,
        updateViewModel = updateViewModel,
        downloadsSettingsViewModel = downloadsSettingsViewModel,
        reportsOn = reportsOn,
        reportingInstallId = reportingInstallId,
        onToggleReportsOn = onToggleReportsOn,
        helpDocsSearchTurnedOn = helpDocsSearchTurnedOn,
        onToggleHelpDocsSearch = onToggleHelpDocsSearch
    ) {
		SettingsExtras(
			dependencies = dependencies,
			debugReset = debugReset,
			onCloseWindow = onCloseWindow,
			classicImportOpenDelegate = classicImportOpenDelegate,
			shellStateDelegate = shellStateDelegate
		)
	}
}

/** Renders the content for the given top-level [AppDestination]. */
@Composable
private fun ReadyAppDestination(
    runtime: AppRuntime,
    dependencies: AppDependencies,
    shellViewModel: AppShellViewModel,
    brainViewModel: BrainViewModel,
    homeViewModel: HomeViewModel,
    askViewModel: AskViewModel,
    planBillingViewModel: PlanBillingViewModel,
    documentsViewModelFor: (com.dordatro.desktop.core.model.VaultId) -> com.dordatro.desktop.features.rw.BrainPreviewViewModel,
    autoSyncViewModelFor: (com.dordatro.desktop.core.model.VaultId) -> com.dordatro.desktop.features.rw.AutoSyncViewModel,
    protectedNamesViewModels: MutableMap<com.dordatro.desktop.core.model.VaultId, com.dordatro.desktop.features.rw.BrainPreviewViewModel>,
    documentComponents: DocumentComponents,
    aiSettingsViewModel: AiSettingsViewModel,
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    updateViewModel: UpdateViewModel,
    downloadsSettingsViewModel: DownloadsSettingsViewModel,
    settingsDelegate: State<AppSettings>,
    debugReset: LocalStateReset,
    onCloseWindow: () -> Unit,
    classicImportOpenDelegate: MutableState<Boolean>,
    shellStateDelegate: State<*>,
    destination: AppDestination
) {
	// The method reference is remembered per shellViewModel, so children get a stable callback.
	val onOpenVault = remember(shellViewModel) { shellViewModel::openVault }
	val onShowPlans = remember(planBillingViewModel) {
		{
			// Showing plans is routed as an action through the billing view model rather than
			// handled here.
			planBillingViewModel.onAction(PlanBillingAction.ShowPlans)
			// The explicit Unit gives the callback a Unit result.
			Unit
		}
	}
	// getOrPut creates a view model the first time a vault id is requested and returns the cached
	// one on later calls. If the map, runtime or components change, the lambda is rebuilt, but
	// existing map entries are kept.
	val getOrCreatePreviewViewModel = remember(protectedNamesViewModels, runtime, documentComponents) {
		{ vaultId: com.dordatro.desktop.core.model.VaultId ->
			protectedNamesViewModels.getOrPut(vaultId) {
				// Built only when no entry exists, so runtime.bindingScope() is called once for
				// each vault id cached in the map.
				com.dordatro.desktop.features.rw.BrainPreviewViewModel(
					vaultId = vaultId,
					vaultRepository = runtime.repository,
					engine = runtime.controller,
					documentProbe = documentComponents.currentDocumentProbe,
					sessionScope = runtime.bindingScope()
				)
			}
		}
	}
	// Contacts and settings are passed as content lambdas, so DestinationContent decides when each
	// one is composed and supplies the vault id, back action or pane.
	DestinationContent(
        destination = destination,
        runtime = runtime,
        dependencies = dependencies,
        shellViewModel = shellViewModel,
        brainViewModel = brainViewModel,
        homeViewModel = homeViewModel,
        askViewModel = askViewModel,
        onOpenVault = onOpenVault,
        onShowPlans = onShowPlans,
        documentsViewModelFor = documentsViewModelFor,
        autoSyncViewModelFor = autoSyncViewModelFor,
        getOrCreatePreviewViewModel = getOrCreatePreviewViewModel,
        contactsContent = { vaultId, onBack ->
			ContactsDestination(
				runtime = runtime,
				dependencies = dependencies,
				vaultId = vaultId,
				onBack = onBack
			)
		},
        settingsContent = { pane ->
			ReadyAppSettingsPane(
				shellViewModel = shellViewModel,
				aiSettingsViewModel = aiSettingsViewModel,
				planBillingViewModel = planBillingViewModel,
				syncSettingsViewModel = syncSettingsViewModel,
				syncDevicesViewModel = syncDevicesViewModel,
				updateViewModel = updateViewModel,
				downloadsSettingsViewModel = downloadsSettingsViewModel,
				runtime = runtime,
				dependencies = dependencies,
				settingsDelegate = settingsDelegate,
				debugReset = debugReset,
				onCloseWindow = onCloseWindow,
				classicImportOpenDelegate = classicImportOpenDelegate,
				shellStateDelegate = shellStateDelegate,
				pane = pane
			)
		}
    )
}
