package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.FrameWindowScope
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.RealDownloadsSettingsOperations
import com.dordatro.desktop.app.composition.RealLocalAiSettingsOperations
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.features.autosync.AutoSyncOperations
import com.dordatro.desktop.features.autosync.AutoSyncViewModel
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.classicimport.ClassicImportViewModel
import com.dordatro.desktop.features.documents.DocumentsViewModel
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.home.HomeViewModel
import com.dordatro.desktop.features.settings.AiSettingsViewModel
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.SyncDevicesViewModel
import com.dordatro.desktop.features.settings.SyncSettingsViewModel
import com.dordatro.desktop.features.settings.defaultDeviceDisplayName
import com.dordatro.desktop.features.update.UpdateViewModel
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Composable
private fun FrameWindowScope.ReadyApp(
    runtime: AppRuntime,
    workspaceId: WorkspaceId,
    onboarding: OnboardingCoordinator,
    onCloseWindow: () -> Unit,
    debugReset: LocalStateReset,
    quitPrompt: QuitPrompt,
    contactPrompt: ContactPrompt,
) {
    // ReadyApp must be composed only after the runtime is ready. Both of these must already be
    // non-null, or composition fails here with IllegalArgumentException.
    val deps = requireNotNull(runtime.dependencies)
    val workspaceSession = requireNotNull(runtime.workspaceSession)
    // Tell onboarding the workspace is open once the initial composition commits.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the flag is set once each time ReadyApp enters composition, not again
        // on a workspace switch.
        onboarding.workspaceReady.value = true
    }
    // Re-derive the scoped graph from the active workspace, so switching
    // workspaces mounts a fresh, correctly-tenanted shell.
    val active by workspaceSession.activeWorkspace.collectAsState()
    val activeWorkspaceId = active.id
    // These component graphs are keyed on the active workspace id. A switch builds new ones, and
    // everything below that keys on them rebuilds too.
    val documentComponents = remember(activeWorkspaceId) { deps.documentComponents(activeWorkspaceId) }
    val chatComponents = remember(activeWorkspaceId) { deps.chatComponents(activeWorkspaceId) }

    // Per-brain view-model caches, rebuilt on a workspace switch.
    val documentsViewModels = remember(activeWorkspaceId) { linkedMapOf<BrainId, DocumentsViewModel>() }
    // Brain ids are the keys here. The map is per workspace, so a switch drops every cached
    // protected-names view model.
    val protectedNamesViewModels = remember(activeWorkspaceId) { linkedMapOf<String, ProtectedNamesViewModel>() }
    // Restarts on each workspace switch, and the previous run is cancelled. Startup recovery
    // finishes before auto-sync is started for the same workspace.
    LaunchedEffect(activeWorkspaceId) {
        runStartupRecovery(deps, activeWorkspaceId, documentComponents, chatComponents)
        // A failure to start auto-sync must not abort the launch; it is only logged.
        runCatching {
            deps.autoSyncComponents(runtime.scope, activeWorkspaceId)?.start()
        }.onFailure { failure ->
            deps.logger.warn("auto_sync_start_failed", "cause" to failure::class.simpleName)
        }
    }
    // Not keyed, so this survives workspace switches. Its repositories are passed as references
    // and lambdas, so each lookup resolves against the id it is given at call time, not one fixed
    // at creation.
    val shell = remember {
        AppShellViewModel(
            scope = runtime.scope,
            brains = deps::brainRepository,
            workspaces = deps.workspaceRepository,
            session = workspaceSession,
            clock = deps.clock,
            logger = requireNotNull(runtime.dependencies).logger,
            settings = deps.settingsStore,
            runLifecycle = deps.runLifecycle,
            documentRepository = { id -> deps.documentComponents(id).repository },
            usage = deps.usage,
            lockCheck = { id -> deps.recheckTeamLock(id, runtime.scope) },
            lockStatus = deps.teamWorkspaceLocked,
        )
    }
    val brains = remember {
        BrainViewModel(
            scope = runtime.scope,
            repository = deps::brainRepository,
            documentRepository = { id -> deps.documentComponents(id).repository },
            session = workspaceSession,
            onOpenBrain = shell::openBrain,
            onBrainDeleted = shell::onBrainDeleted,
            preferences = deps.settingsStore,
            // Per-brain role from the brain's team membership.
            brainPermissionsFor = { workspaceId, brainId ->
                deps.teamBrainRole(workspaceId, brainId, runtime.scope)
            },
            keyVersionFor = { workspaceId, brainId ->
                deps.teamBrainKeyChanging(workspaceId, brainId, runtime.scope)
            },
            teamDeleteFor = { workspaceId ->
                deps.brainDeleter(workspaceId, runtime.scope)
            },
            onError = { text ->
                deps.logger.warn("brain_list_load_failed", "code" to text)
            },
        )
    }
    val home =
        remember {
            HomeViewModel(
                scope = runtime.scope,
                repository = deps::brainRepository,
                documentRepository = { id -> deps.documentComponents(id).repository },
                session = workspaceSession,
                preferences = deps.settingsStore,
            )
        }
    // Rebuilt per workspace so it picks up that workspace's chat and document components.
    val ask = remember(activeWorkspaceId) {
        askViewModel(runtime, deps, chatComponents, documentComponents, workspaceSession)
    }
    // The AI-settings view model runs on its own supervisor job, a child of
    // runtime.scope, which is cancelled when the active workspace changes.
    val aiSettingsScope = remember(activeWorkspaceId) {
        // The new SupervisorJob replaces runtime.scope's Job in the context and uses it as parent.
        // Cancelling runtime.scope cancels this scope, but a failing child here does not cancel
        // runtime.scope or its other children.
        CoroutineScope(runtime.scope.coroutineContext + SupervisorJob(runtime.scope.coroutineContext[Job]))
    }
    // Keyed on the scope: when a switch remembers a new scope, the old one is cancelled here. It
    // is also cancelled when ReadyApp leaves composition.
    DisposableEffect(aiSettingsScope) {
        onDispose { aiSettingsScope.cancel() }
    }
    // Keyed on the scope, so each workspace gets a view model with that workspace's ports. The old
    // one's work stops with its cancelled scope.
    val aiSettings = remember(aiSettingsScope) {
        AiSettingsViewModel(
            scope = aiSettingsScope,
            settings = deps.settingsStore,
            providerSettings = deps.aiProviderSettings,
            workspacePorts = deps.aiSettingsPorts(activeWorkspaceId),
            agentPorts = deps.agentSettingsPorts(activeWorkspaceId),
            logger = deps.logger,
            // Route eligibility checks exist only when account identity is configured;
            // otherwise this is null.
            eligibleFor = if (deps.accountIdentityConfigured) {
                { route -> deps.routeEligibility.check(activeWorkspaceId, route) }
            } else {
                null
            },
            // Local-LLM settings ops; null when this build has no local LLM components.
            localAiOperations = deps.localLlmComponents()?.let { RealLocalAiSettingsOperations(it) },
            ownKeyPorts = deps.ownKeySettingsPorts(),
        )
    }
    val downloadsSettings = remember {
        deps.assetComponents()?.let { assets ->
            DownloadsSettingsViewModel(
                scope = runtime.scope,
                operations = RealDownloadsSettingsOperations(assets),
                logger = deps.logger,
            )
        }
    }
    // Not keyed, and built from the workspaceId parameter rather than the active id. The same
    // holds for the sync view models below, so they stay bound to the launch workspace.
    val planBilling = remember {
        PlanBillingViewModel(
            scope = runtime.scope,
            ports = deps.planBillingPorts(workspaceId) { defaultDeviceDisplayName() },
            usage = deps.usage,
            logger = deps.logger,
        )
    }
    val syncSettings = remember {
        SyncSettingsViewModel(runtime.scope, deps, workspaceId)
    }
    val syncDevices = remember {
        SyncDevicesViewModel(runtime.scope, deps, workspaceId, null)
    }
    val update = remember { UpdateViewModel(runtime.scope, runtime.updateCoordinator) }
    val updateUiState by update.uiState.collectAsState()
    // One scoped auto-sync engine per workspace; null when it can't be built.
    val autoSync = remember(activeWorkspaceId) {
        // Any failure while building yields null, which turns off per-brain auto-sync view models
        // for this workspace.
        runCatching { deps.autoSyncComponents(runtime.scope, activeWorkspaceId) }.getOrNull()
    }
    val autoSyncViewModels = remember(activeWorkspaceId) { linkedMapOf<BrainId, AutoSyncViewModel>() }
    // Null per brain when auto-sync or the workspace's auto-sync repository isn't available.
    val autoSyncViewModelFor: (BrainId) -> AutoSyncViewModel? =
        remember(autoSync, documentComponents, autoSyncViewModels, runtime, deps) {
            { brainId: BrainId ->
                val components = autoSync
                val repo = documentComponents.autoSyncRepository
                if (components != null && repo != null) {
                    // One view model per brain: repeated lookups for the same brain return the
                    // cached instance instead of creating a new one.
                    autoSyncViewModels.getOrPut(brainId) {
                        AutoSyncViewModel(
                            runtime.scope,
                            brainId,
                            repo,
                            deps.settingsStore,
                            components.scheduler.state,
                            components.gate.state(),
                            components.activity,
                            AutoSyncOperations(
                                { documentComponents.autoSyncPassphraseRecovery },
                                components::unlockAndSync,
                                documentComponents::clearBrainData,
                            ),
                            deps.clock,
                            deps.logger,
                            null,
                        )
                    }
                } else {
                    null
                }
            }
        }
    // Same per-brain caching as auto-sync. It is rebuilt with the workspace's cache and
    // components, so documents view models are never shared across workspaces.
    val documentsViewModelFor = remember(documentsViewModels, runtime, deps, documentComponents, autoSync) {
        { brainId: BrainId ->
            documentsViewModels.getOrPut(brainId) {
                documentsViewModel(runtime, deps, documentComponents, brainId, autoSync)
            }
        }
    }
    val shellState by shell.uiState.collectAsState()
    val brainState by brains.uiState.collectAsState()
    val askState by ask.uiState.collectAsState()
    // Mac app-menu Settings… opens the app's Settings screen.
    MacSettingsHandler { shell.openSettings() }

    // The selected brain's canAddFiles gates whether the composer can offer
    // file attach / drag-drop / import.
    val addableBrain = (shellState.destination as? AppDestination.BrainDetail)
        ?.let { destination ->
            destination.brainId.takeIf { id ->
                brainState.brains.firstOrNull { it.id == id }?.permissions?.canAddFiles == true
            }
        }
    // Whether the legacy Classic import sheet is open.
    var classicImportOpen by remember { mutableStateOf(false) }
    // The sheet closes only when shell.onBrainsImported returns non-null. Otherwise it stays open
    // after the import callback.
    val classicImport = remember {
        ClassicImportViewModel(
            scope = runtime.scope,
            executor = { expected, input -> deps.importFromClassic(expected).run(expected, input) },
            onImported = { ids ->
                // Reflect the newly-imported brains everywhere (browse refresh).
                shell.onBrainsImported(ids)?.let { classicImportOpen = false }
            },
            fileLabel = "Classic Brain",
        )
    }

    // Team workspaces get no Classic import entry point.
    val openClassicImport = remember { { classicImportOpen = true } }
        .takeIf { !shellState.activeWorkspaceIsTeam }
    // The Classic import sheet sits inside the theme with the shell, so it follows the same
    // appearance, accent, text scale and motion settings.
    DordatroTheme(shellState.chrome.appearance, shellState.chrome.accent, shellState.chrome.textScale, shellState.chrome.reduceMotion) {
        ClassicBrainSheet(imports = classicImport, open = classicImportOpen, onDismiss = { classicImportOpen = false })
        AppShell(
            window = this@ReadyApp,
            runtime = runtime,
            dependencies = deps,
            onboarding = onboarding,
            shell = shell,
            brains = brains,
            home = HomeComponent(home),
            ask = ask,
            askState = askState,
            update = update,
            update_ = updateUiState,
            downloadsSettings = downloadsSettings,
            planBilling = planBilling,
            autoSync = autoSyncViewModelFor,
            protectedNames = { brainId ->
                protectedNamesViewModels.getOrPut(brainId) { documentComponents.protectedNamesViewModelFor(brainId, runtime.scope) }
            },
            documents = documentsViewModelFor,
            destination = shellState.destination,
            addableBrain = addableBrain,
            openClassicImport = openClassicImport,
            classicImport = ClassicImportComponent(classicImport),
            settingsAiComponent = AiSettingsComponent(aiSettings),
            syncSettings = syncSettings,
            syncDevices = syncDevices,
            localStateReset = debugReset.takeIf { shellState.debugToolsEnabled },
            contactUs = contactPrompt::show,
            quitPrompt = quitPrompt,
            onCloseWindow = onCloseWindow,
        )
    }
}
