package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SettingsSignInHistory
import com.dordatro.desktop.core.auth.SignInUrlPublishingLauncher
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.database.GlobalDatabaseFactory
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.GlobalDatabaseKeyProvider
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.network.auth.ProductionTeamAuthConfig
import com.dordatro.desktop.core.network.auth.WorkOsIdentitySession
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.security.JavaKeyringSecretStore
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.JsonAppConfigLoader
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.core.settings.SettingsStore
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

/**
 * Wires the app-wide dependencies; build it through create, which opens the global database and
 * reads the config files under the data directory.
 */
internal class AppDependencies(
    private val workspaceRepository: WorkspaceRepository,
    private val logger: Logger,
    private val clock: Clock,
    private val secretStore: SecretStore,
    private val settingsStore: SettingsStore,
    private val appConfig: AppConfig,
    private val dataDirectory: Path,
    private val globalDatabaseHandle: GlobalDatabaseHandle,
    private val workspaceDatabaseManager: WorkspaceDatabaseManager,
    private val ioDispatcher: CoroutineDispatcher,
    // Drives sign-in and sign-out. Null when the team auth config is absent.
    internal val identitySession: IdentitySessionProvider? = null,
    private val teamAuthHttpClient: HttpClient?,
    private val lastSignInUrl: StateFlow<String?>,
    // Team sync components per workspace id.
    internal val teamSyncComponentsByWorkspace: Map<WorkspaceId, TeamSyncComponents> =
        emptyMap(),
    private val usage: UsageReporter,
) : AutoCloseable {

    /**
     * Resolve the control session of the team sync components wired for [binding].
     * Throws when no such components or no control session exist.
     */
    private fun findControlSession(binding: TeamSessionBinding): TeamControlSession {
        // Matches by binding equality rather than by workspace id; if several workspaces share a
        // binding, the first one found is used.
        val components = teamSyncComponentsByWorkspace.values.firstOrNull { it.binding == binding }
        // Throws IllegalStateException, so callers leaving a team must be ready for a missing
        // session.
        return components?.controlSession ?: error("Team control session unavailable for leave")
    }

    /**
     * Holder for the team runtime handles: identity session, HTTP client,
     * global database handle and workspace database manager.
     */
    private data class TeamRuntimeHandles(
        val identity: IdentitySessionProvider,
        val client: HttpClient,
        val global: GlobalDatabaseHandle,
        val manager: WorkspaceDatabaseManager,
    )

    companion object {
        fun create(
            logger: Logger,
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
            usage: UsageReporter = UsageReporter.None,
        ): AppDependencies {
            // One UTC clock is passed to the repository, workspace manager, identity session and
            // sign-in history, so their timestamps agree.
            val clock = Clock.systemUTC()
            val dataDirectory = AppDataDirectory().resolve()
            val secretStore = JavaKeyringSecretStore()
            // Opened before the repository and the workspace manager because the repository reads
            // its database and write lock; its key comes from the same keyring store.
            val global = GlobalDatabaseFactory(
                databasePath = dataDirectory.resolve("global.sqlite"),
                keyProvider = GlobalDatabaseKeyProvider(secretStore),
                logger = logger,
            ).open()
            // Sharing global.writeLock serializes this repository's writes with every other writer
            // on the global database.
            val workspaceRepo = SqlDelightWorkspaceRepository(
                database = global.database,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
                writeLock = global.writeLock,
            )
            val workspaceDbManager = WorkspaceDatabaseManager(
                workspacesRoot = dataDirectory.resolve("workspaces"),
                secretStore = secretStore,
                clock = clock,
                logger = logger,
            )
            // A missing config is logged, not fatal: the app still starts, with no team HTTP
            // client and a null identitySession.
            val teamAuthConfig = ProductionTeamAuthConfig.load()
            if (teamAuthConfig == null) logger.warn("team_auth_public_config_missing")
            // Only created when the team auth config is present.
            val teamAuthHttpClient = teamAuthConfig?.let { createAIHttpClient() }
            val settingsStore = JsonFileSettingsStore(
                settingsPath = dataDirectory.resolve("settings.json"),
                ioDispatcher = ioDispatcher,
                logger = logger,
            )
            // Built even without team auth, so lastSignInUrl is always available to the instance.
            val signInUrlLauncher =
                SignInUrlPublishingLauncher(DesktopSystemBrowserLauncher(logger), logger)
            // The client is non-null only when the config is, but both are checked so each
            // smart-casts to non-null for the call.
            val identitySession = if (teamAuthConfig != null && teamAuthHttpClient != null) {
                WorkOsIdentitySession.create(
                    config = teamAuthConfig,
                    httpClient = teamAuthHttpClient,
                    secretStore = secretStore,
                    logger = logger,
                    clock = clock,
                    ioDispatcher = ioDispatcher,
                    launcher = signInUrlLauncher,
                    signInHistory = SettingsSignInHistory(settingsStore, clock),
                )
            } else {
                null
            }
            // Loaded after the database and auth setup; nothing above depends on it.
            val config = JsonAppConfigLoader(
                path = dataDirectory.resolve("dordatro-config.json"),
                logger = logger,
            ).load()
            // teamSyncComponentsByWorkspace keeps its empty default here.
            return AppDependencies(
                workspaceRepository = workspaceRepo,
                logger = logger,
                clock = clock,
                secretStore = secretStore,
                settingsStore = settingsStore,
                appConfig = config,
                dataDirectory = dataDirectory,
                globalDatabaseHandle = global,
                workspaceDatabaseManager = workspaceDbManager,
                ioDispatcher = ioDispatcher,
                identitySession = identitySession,
                teamAuthHttpClient = teamAuthHttpClient,
                lastSignInUrl = signInUrlLauncher.lastUrl,
                usage = usage,
            )
        }
    }
}
