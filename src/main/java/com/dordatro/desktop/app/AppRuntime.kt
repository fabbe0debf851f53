package com.dordatro.desktop.app

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.data.brain.FirstBrainAutoPin
import com.dordatro.desktop.core.data.workspace.DefaultWorkspaceSession
import com.dordatro.desktop.core.database.DatabaseError
import com.dordatro.desktop.core.database.DatabaseException
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.core.update.UpdateCoordinator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the state reporting the missing asset groups; anything other than a
 * first install counts as an upgrade.
 */
fun assetsRequiredState(missing: List<AssetGroup>, firstInstall: Boolean): AppStartupState.AssetsRequired =
    AppStartupState.AssetsRequired(
        missingBytes = missing.sumOf { it.bytes },
        groups = missing.size,
        upgrade = !firstInstall,
    )

/**
 * Owns application-scoped singletons and coroutine scope.
 */
class AppRuntime(
    private val logger: Logger,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * Host-supplied "quit the app" callback, handed to the update components.
     */
    private val appExit: AppExit = AppExit {},
    /**
     * Host-pluggable crash reporting. Prepared before the dependencies are
     * built and attached to the settings store once they exist; `null`
     * disables it.
     */
    private val reporting: AppReporting? = null,
    /**
     * Builds [AppDependencies] from the logger. Defaults to
     * [AppDependencies.create].
     */
    private val dependenciesFactory: (Logger) -> AppDependencies = { AppDependencies.create(it) },
) {
    /**
     * Application scope, cancelled by [shutdown].
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + mainDispatcher)

    // Stays Loading until the first bootstrap finishes; each later bootstrap overwrites it with
    // its own result.
    private val startupState = MutableStateFlow<AppStartupState>(AppStartupState.Loading)

    val startup: StateFlow<AppStartupState> = startupState

    var dependencies: AppDependencies? = null
        private set

    var workspaceSession: WorkspaceSession? = null
        private set

    var updateCoordinator: UpdateCoordinator? = null
        private set

    // Bootstrap reports errors through the returned state, so the launched coroutine never ends
    // with an exception from the startup steps.
    fun start() {
        scope.launch {
            startupState.value = bootstrap()
        }
    }

    private suspend fun bootstrap(): AppStartupState =
        withContext(ioDispatcher) {
            try {
                // Reporting is prepared and attached only on the first attempt;
                // a later attempt reuses the cached dependencies and skips it.
                val resumed = dependencies
                if (resumed == null) {
                    runCatching { reporting?.beforeBootstrap() }
                        .onFailure { logger.warn("reporting_before_bootstrap_failed", "cause" to it::class.simpleName) }
                }

                val deps = resumed ?: dependenciesFactory(logger)
                if (resumed == null) {
                    runCatching { reporting?.attach(deps.settingsStore) }
                        .onFailure { logger.warn("reporting_attach_failed", "cause" to it::class.simpleName) }
                }
                val workspace = deps.workspaceRepository.getOrCreateLocalWorkspace()
                // Dependencies are published only after the local workspace is obtained. If that
                // call throws, the next bootstrap builds them again and repeats the reporting
                // setup.
                dependencies = deps
                workspaceSession =
                    DefaultWorkspaceSession(
                        workspaceRepository = deps.workspaceRepository,
                        initial = workspace,
                        logger = logger,
                        lockReasonOf = deps::teamLockReason,
                    )

                // Required runtime assets are checked before the workspace warm
                // and the remaining service starts; a non-null state replaces Ready.
                assetGate(deps).let { if (it != null) return@withContext it }

                deps.warmWorkspace(workspace.id)

                // Team account: restore the persisted session and bring the
                // collaborative layer up, only when a control plane is configured.
                val serverUrl = deps.controlPlaneUrl()
                if (serverUrl.isNotBlank()) {
                    // Neither this call nor watchAccountSession is wrapped, so a throw from either
                    // fails the whole startup.
                    deps.restoreAccountIdentitySession()

                    // Fire-and-forget device standing check; never blocks bootstrap.
                    scope.launch { deps.checkDeviceStandingAtStart(workspace.id) }

                    // The lifecycle owner and pending team activation start only
                    // when an account identity is configured.
                    val lifecycleOwner =
                        if (deps.accountIdentityConfigured) {
                            deps.teamLifecycleOwner(scope, serverUrl).also { owner ->
                                // Replay already known claims before monitoring starts.
                                runCatching { owner.reconcileKnown() }
                                    .onFailure { logger.warn("team_lifecycle_launch_reconcile_failed") }
                                runCatching {
                                    deps.activatePendingTeamWorkspaces(scope, serverUrl)
                                }.onFailure { logger.warn("team_activation_launch_failed") }
                            }
                        } else {
                            logger.warn("team_lifecycle_launch_skipped_identity_unconfigured")
                            null
                        }

                    runCatching {
                        // A failed reconcile is only logged; account watching and monitoring still
                        // go ahead.
                        deps.workspaceSyncManager(scope, serverUrl).reconcile()
                    }.onFailure { logger.warn("sync_manager_launch_reconcile_failed")  }

                    // Keep the signed-in account in sync reactively.
                    deps.watchAccountSession(scope, serverUrl)

                    // Monitoring starts last, after the claim replay, team activation, sync
                    // reconcile and account watching. It is null when no account identity is
                    // configured.
                    lifecycleOwner?.startMonitoring(scope)
                }

                // Each of the following starts is best-effort: a failure is
                // logged by exception class and never blocks app start.
                runCatching {
                    // The coordinator is stored only when it exists and its start did not throw;
                    // otherwise the property stays null.
                    deps.updateComponents(scope, appExit)?.coordinator?.also { it.start() }
                }.onSuccess { updateCoordinator = it }
                    .onFailure { logger.warn("update_start_failed", "cause" to it::class.simpleName) }

                runCatching { deps.localLlmComponents()?.manager?.start() }
                    .onFailure { logger.warn("local_llm_start_failed", "cause" to it::class.simpleName) }

                runCatching { deps.helpNotes.start(scope) }
                    .onFailure { logger.warn("help_notes_start_failed", "cause" to it::class.simpleName) }

                runCatching { deps.chatTips.start(scope) }
                    .onFailure { logger.warn("chat_tips_start_failed", "cause" to it::class.simpleName) }

                workspaceSession?.let { session ->
                    runCatching {
                        FirstBrainAutoPin(
                            scope = scope,
                            workspaceSession = session,
                            brainRepositoryFor = deps::brainRepository,
                            settingsStore = deps.settingsStore,
                            logger = logger,
                        ).start()
                    }.onFailure { logger.warn("first_brain_auto_pin_start_failed", "cause" to it::class.simpleName) }
                }

                logger.info("app_start")
                AppStartupState.Ready(workspace.id)
            } catch (e: DatabaseException) {
                logger.error("app_start_database_failed", e, "error" to e.error::class.simpleName)
                // DatabaseException is caught before the general handler so each database error
                // keeps its own startup error. Any other failure reports StorageUnavailable.
                AppStartupState.Failed(e.error.toStartupError())
            } catch (e: Exception) {
                logger.error("app_start_failed", e)
                AppStartupState.Failed(AppStartupError.StorageUnavailable)
            }
        }

    /**
     * Returns the startup state to show when a required asset is missing in a
     * packaged build, or null to proceed: nothing is missing, the build is
     * unpackaged, or the asset components are unavailable. Harvests first,
     * then checks what is still missing.
     */
    private suspend fun assetGate(deps: AppDependencies): AppStartupState? {
        val components =
            runCatching { deps.assetComponents() }
                .onFailure { logger.warn("asset_gate_unavailable", "cause" to it::class.simpleName) }
                .getOrNull() ?: return null
        // A harvest failure must not block the gate's own check.
        runCatching { components.sweepAndHarvest() }
            .onFailure { logger.warn("asset_harvest_skipped", "cause" to it::class.simpleName) }
        // A failing check counts as nothing missing, so startup proceeds instead of blocking.
        val missing = runCatching { components.missingRequired() }.getOrDefault(emptyList())
        if (missing.isEmpty()) return null
        // First install when no assets were recorded as installed yet; a
        // failed read counts as first install.
        val firstInstall =
            runCatching {
                // Any throw from the settings read makes getOrDefault yield true.
                deps.settingsStore
                    .get()
                    .assetsInstalledAt == null
            }.getOrDefault(true)
        // Only packaged builds carry `jpackage.app-version`; unpackaged runs
        // skip the gate instead of blocking on assets.
        val packaged = System.getProperty("jpackage.app-version") != null
        logger.info(
            "asset_gate",
            "missingGroups" to missing.size,
            "firstInstall" to firstInstall,
            "packaged" to packaged,
        )
        // The gate outcome is logged before this check, so unpackaged runs still record how many
        // groups are missing.
        if (!packaged) {
            logger.warn("asset_gate_skipped_unpackaged", "missingGroups" to missing.size)
            return null
        }
        // The returned state replaces Ready and ends bootstrap before the workspace warm and every
        // service start. Dependencies and the workspace session are already stored, so a later
        // bootstrap reuses the same dependencies.
        return assetsRequiredState(missing, firstInstall)
    }

    /**
     * Re-runs bootstrap once the asset gate has been resolved.
     */
    fun continueAfterAssets() {
        scope.launch {
            // Because dependencies are cached by now, this run skips the reporting setup, builds a
            // fresh workspace session and goes through the asset gate again.
            startupState.value = bootstrap()
        }
    }

    fun shutdown() {
        // The scope is cancelled before the dependencies are closed, so launched work is told to
        // stop before what it uses goes away.
        scope.cancel()
        updateCoordinator = null
        workspaceSession = null
        dependencies?.close()
        dependencies = null
    }

    private fun DatabaseError.toStartupError(): AppStartupError =
        when (this) {
            DatabaseError.KeyUnavailable -> AppStartupError.DatabaseKeyUnavailable
            DatabaseError.OpenFailed -> AppStartupError.DatabaseOpenFailed
            DatabaseError.MigrationFailed -> AppStartupError.DatabaseMigrationFailed
        }
}
