package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileDirectory
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.DeviceGlobalState
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.KtorTeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import com.dordatro.desktop.core.update.AppExit
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.cancellation.CancellationException

// Covers the lazily built sync, team lifecycle and update components, the
// reconciliation of open team brains, and the shutdown of every held component.
//
// Other members of the class used here:
//   private val usageScope: CoroutineScope
//   private fun requireGlobal(): GlobalDatabaseHandle
//   fun syncComponents(workspaceId: WorkspaceId, scope: CoroutineScope, serverUrl: String): SyncComponents
//   fun teamSyncComponents(workspaceId: WorkspaceId, scope: CoroutineScope, serverUrl: String, identitySession: IdentitySessionProvider): TeamSyncComponents
//   private fun teamSetupFlow(handles: TeamRuntimeHandles, serverUrl: String, providerEnvironment: String): TeamSetupFlow
//   suspend fun reconcileTeamBrains(workspaceId: WorkspaceId, scope: CoroutineScope): TeamBrainMaterializationSummary
//   private fun workspaceKind(workspaceId: WorkspaceId): String
//   class TeamRuntimeHandles
internal class AppDependencies(
    private val logger: Logger,
    val clock: Clock,
    private val settingsStore: SettingsStore,
    private val appConfig: AppConfig,
    private val appDataDirectory: Path?,
    private val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    private val ioDispatcher: CoroutineDispatcher,
    private val accountIdentitySession: IdentitySessionProvider?,
    private val ownedTeamAuthHttpClient: HttpClient?,
    private val systemBrowser: SystemBrowserLauncher,
    private val documentComponentsByWorkspace: MutableMap<WorkspaceId, DocumentComponents>,
private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents>,
    private val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents>,
    private val mutationGate: WorkspaceMutationGate,
) : AutoCloseable {
    private var sharedEmbeddingModel: Model2VecEmbeddingModel? = null
    private val chatComponentsByWorkspace = mutableMapOf<WorkspaceId, ChatComponents>()
    private val brainRepositoriesByWorkspace = mutableMapOf<WorkspaceId, BrainRepository>()
    private var workspaceSyncManager: WorkspaceSyncManager? = null
    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null
    private var httpClient: HttpClient? = null
    private var updateComponents: UpdateComponents? = null
    private var assetComponents: AssetComponents? = null
    private var localLlmComponents: LocalLlmComponents? = null
    private var autoSyncComponents: AutoSyncComponents? = null
    private val personalDeviceAccessByWorkspace = mutableMapOf<WorkspaceId, PersonalDeviceAccess>()
    private var usageScopeStarted = false

    @Volatile
    private var teamSetupFlow: TeamSetupFlow? = null


    private suspend fun reconcileOpenTeamBrains(scope: CoroutineScope) {
        // Iterates over a copy of the keys, so workspaces added or removed while one is being
        // reconciled do not disturb the loop.
        teamSyncComponentsByWorkspace.keys.toList()
            .forEach { id ->
            try {
                reconcileTeamBrains(id, scope)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the whole loop
                // instead of being logged as a failure and moving on to the next workspace.
                throw cause
            } catch (cause: Exception) {
                // A failure in one workspace is logged with only its exception class name, and the
                // remaining workspaces are still reconciled.
                logger.warn("team_brain_reconcile_failed", "code" to cause::class.simpleName)
            }
        }
    }

    /**
     * Built once and cached, so the scope and serverUrl from the first call are kept, and later
     * calls with other values get the same manager.
     */
    fun workspaceSyncManager(scope: CoroutineScope, serverUrl: String): WorkspaceSyncManager = workspaceSyncManager ?: run {
        val identityRecords = SqlDelightDeviceIdentityRecords(requireGlobal().database, clock)
        val teamProfiles = GlobalTeamProfileStore(requireGlobal().database, clock, requireGlobal().writeLock)
        WorkspaceSyncManager(
            profileDirectory = SqlDelightSyncProfileDirectory(requireGlobal().database),
            coordinatorProvider = { workspaceId ->
                val team = teamSyncComponentsByWorkspace[workspaceId]
                team?.coordinator ?: if (workspaceKind(workspaceId) == "TEAM") {
                    teamProfiles.find(workspaceId)
                        ?: throw IllegalArgumentException("Team profile missing or corrupt")
                    // Throws IllegalArgumentException when no account identity session exists,
                    // rather than routing a team workspace through personal auth.
                    val provider = requireNotNull(accountIdentitySession) { "Team identity is not configured; Personal auth is never a Team fallback" }
                    teamSyncComponents(workspaceId, scope, serverUrl, provider).coordinator
                } else syncComponents(workspaceId, scope, serverUrl).coordinator
            },
            logger = logger,
            deviceActive = { identityRecords.globalState() == DeviceGlobalState.ACTIVE },
            remoteMutationAuthorizer = { workspaceId ->
                if (workspaceKind(workspaceId) == "TEAM") {
                    // The lifecycle record is read on every authorization, so access changes apply
                    // without rebuilding the manager. A missing record denies team mutations, and
                    // non-team workspaces are always allowed.
                    val currentAccess = GlobalTeamLifecycleStore(requireGlobal().database, clock, requireGlobal().writeLock).find(workspaceId)?.access
                    currentAccess?.permitsPull == true &&
                        mutationGate.current(workspaceId).permitsPull &&
                        mutationGate.remoteSyncAllowed(workspaceId)
                } else true
            },
        )
    }.also { workspaceSyncManager = it }

    /**
     * Cached like the sync manager. The first call fails with IllegalArgumentException, and
     * nothing is cached, if the identity session, the team auth client or the workspace manager is
     * absent.
     */
    fun teamLifecycleOwner(scope: CoroutineScope, serverUrl: String): TeamWorkspaceLifecycleOwner = teamLifecycleOwner ?: run {
        val global = requireGlobal()
        val identity = requireNotNull(accountIdentitySession) { "Acme account sign-in is not configured" }
        val client = requireNotNull(ownedTeamAuthHttpClient) { "Team auth HTTP client is not configured" }
        val profiles = GlobalTeamProfileStore(global.database, clock, global.writeLock)
        val lifecycle = GlobalTeamLifecycleStore(global.database, clock, global.writeLock)
        val identityRecords = SqlDelightDeviceIdentityRecords(global.database, clock)
        val manager = requireNotNull(workspaceManager)
        TeamWorkspaceLifecycleOwner(
            identity,
            identityRecords::globalState,
            KtorTeamWorkspaceLifecycleEndpoint(client, serverUrl, logger),
            { binding: TeamSessionBinding ->
                TeamRuntimeHandles(this, binding)
            },
            profiles,
            lifecycle,
            mutationGate,
            { binding ->
                manager.open(WorkspaceId(binding.profile.workspaceId), notifyObserver = false)
            },
            clock,
            logger,
        )
    }.also { teamLifecycleOwner = it }

    /**
     * Returns null when there is no app data directory. Otherwise the components are built on
     * first use and reused afterwards.
     */
    fun updateComponents(scope: CoroutineScope, appExit: AppExit) =
        appDataDirectory?.let { root ->
            updateComponents ?: buildUpdateComponents(scope, appConfig.updates, root, settingsStore, appExit, ioDispatcher, logger).also { updateComponents = it }
        }

    /**
     * Dependent components are closed before the HTTP clients and database handles they may use,
     * and the global database is closed last.
     */
    override fun close() {
        localLlmComponents?.close(); localLlmComponents = null
        autoSyncComponents?.close(); autoSyncComponents = null
        updateComponents?.close(); updateComponents = null
        assetComponents?.close(); assetComponents = null
        // The per-workspace maps are cleared after closing, so their entries are not closed again
        // through these maps.
        syncComponentsByWorkspace.values.forEach(SyncComponents::close); syncComponentsByWorkspace.clear()
        teamSyncComponentsByWorkspace.values.forEach(TeamSyncComponents::close); teamSyncComponentsByWorkspace.clear()
        ownedTeamAuthHttpClient?.close()
        workspaceSyncManager = null; teamLifecycleOwner?.close(); teamLifecycleOwner = null; chatComponentsByWorkspace.values.forEach(ChatComponents::close); chatComponentsByWorkspace.clear(); personalDeviceAccessByWorkspace.clear()
        // The usage scope is cancelled only if it was started.
        if (usageScopeStarted) usageScope.cancel()
        httpClient?.close(); httpClient = null
        // The embedding model is closed after the document components that may still hold it.
        documentComponentsByWorkspace.values.forEach(DocumentComponents::close); documentComponentsByWorkspace.clear(); sharedEmbeddingModel?.close(); sharedEmbeddingModel = null
        brainRepositoriesByWorkspace.clear()
        workspaceManager?.closeAll(); globalHandle?.close()
    }
    
}
