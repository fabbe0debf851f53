package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.DordatroEndpoints
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.ai.provider.AiProviders
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.SyncPrincipal
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.account.KtorAccountEndpoint
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.DesktopFileRevealer
import com.dordatro.desktop.core.platform.DesktopMachineFingerprint
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.product.ChatTipsSource
import com.dordatro.desktop.core.product.HelpNotesSource
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class AppDependencies internal constructor(
    val workspaceRepository: WorkspaceRepository,
    val logger: Logger,
    val clock: Clock,
    val secretStore: SecretStore,
    val settingsStore: SettingsStore,
    val machineFingerprint: MachineFingerprint = DesktopMachineFingerprint(),
    val appConfig: AppConfig = AppConfig.Default,
    val fileRevealer: FileRevealer = DesktopFileRevealer(logger),
    private val appDataDirectory: Path? = null,
    internal val globalHandle: GlobalDatabaseHandle? = null,
    /** The workspace database manager; `null` when none is wired. */
    workspaceDatabaseManager: WorkspaceDatabaseManager? = null,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // The account session that identifies the owner of a personal workspace; null where no
    // account identity is configured.
    private val accountIdentitySession: IdentitySessionProvider? = null,
    // The shared HTTP client; null builds one on first use.
    private var httpClient: HttpClient? = null,
    providerStatus: StateFlow<*>? = null,
    workspaceFactory: ((Any?, Any?, Any?) -> Any?)? = null,
    principalFactory: ((WorkspaceId) -> SyncPrincipal?)? = null,
    // The Help text source; null falls back to the build-time source.
    helpNotesSource: HelpNotesSource? = null,
    /** Builds the bundled bubble-tips source. */
    chatTipsSourceFactory: ((CoroutineScope) -> ChatTipsSource)? = null,
    /** Opens platform browsers for account and identity flows. */
    systemBrowserLauncher: SystemBrowserLauncher =
        DesktopSystemBrowserLauncher(logger),
    /** Product telemetry sink; defaults to the no-op [UsageReporter.None]. */
    val usage: UsageReporter = UsageReporter.None,
) : AutoCloseable {

    /**
     * Property initializers run in declaration order, so this must stay above the properties that
     * read [aiProviders]; it also fixes the shared HTTP client for the whole instance.
     */
    val aiProviders: AiProviders =
        AiProviders.create(
            secretStore = secretStore,
            settings = settingsStore,
            baseUrl = controlPlaneUrl(),
            http = aiHttpClient(),
            launcher = systemBrowserLauncher,
            logger = logger,
            clock = clock,
            quotaBridge = com.dordatro.desktop.core.ai.provider.AiQuotaBridge(logger),
        )
    val aiProviderSettings: AIProviderSettings = aiProviders.aiProviderSettings
    val remoteDocumentActivity: RemoteDocumentActivity = aiProviders.remoteDocumentActivity

    // The process-shared embedding model, built once on first use.
    private var sharedEmbeddingModel: Model2VecEmbeddingModel? = null

    /** Emits a workspace that was locked because its credentials stopped authorizing it. */
    val teamWorkspaceLocked: SharedFlow<WorkspaceId>

    // Built on first use and cached; null when no app data directory was supplied.
    private var assetComponents: AssetComponents? = null

    // Built on first use and cached.
    private var localLlmComponents: LocalLlmComponents? = null

    // Resolves the principal a workspace's storage session is bound to.
    private val currentPrincipal: CurrentPrincipalProvider by
        lazy {
            // Without a principal factory every workspace resolves to a null principal.
            CurrentPrincipalProvider(
                currentPrincipal = { workspaceId -> principalFactory?.invoke(workspaceId) },
            )
        }

    /**
     * Guards [residencyPins] and the shared embedding model.
     */
    internal val lifecycleLock = Any()

    // Number of active pins per workspace; guarded by [lifecycleLock].
    private val residencyPins = mutableMapOf<WorkspaceId, Int>()

    // The auto-sync components, built on first use and cached.
    private var autoSyncComponents: AutoSyncComponents? = null

    private val syncDispatcher: CoroutineDispatcher by lazy { ioDispatcher }

    val aiProvider: AIProvider by
        lazy {
            aiProviders.aiProvider
        }

    /** The Help text source, falling back to the build-time source when none was injected. */
    val helpNotes: HelpNotesSource by
        lazy {
            // The build-time source is used only when none was injected.
            helpNotesSource ?: HelpNotesSource.buildTime()
        }

    /** The bundled bubble-tips source, created once. */
    val chatTips: ChatTipsSource by lazy {
        // Throws IllegalStateException on first access when no factory was injected; the factory
        // is called once with a new scope on [ioDispatcher].
        checkNotNull(chatTipsSourceFactory) {
            "Injected chat tips factory must provide the process-wide ChatTipsSource."
        }(CoroutineScope(ioDispatcher))
    }

    // Cached per workspace; an entry is rebuilt when the normalized server URL changes.
    private val personalDeviceAccessByWorkspace: MutableMap<
        WorkspaceId,
        PersonalDeviceAccess,
    > = ConcurrentHashMap()

    val aiConfiguration: WorkspaceAiConfigurationResolver by
        lazy {
            // Workspace lookups always bind to [controlPlaneUrl].
            WorkspaceAiConfigurationResolver(aiProviderSettings) { workspaceId ->
                personalDeviceAccess(workspaceId)
            }
        }

    /** The account service bound to the control plane endpoint. */
    val personalAccount: PersonalAccountService by
        lazy {
            PersonalAccountService(
                controlPlaneUrl = controlPlaneUrl(),
                endpoint = accountEndpoint(controlPlaneUrl()),
                secretStore = secretStore,
                clock = clock,
            )
        }

    /** Returns the process-shared embedding model, creating it on first use. */
    private fun embeddingModel(): Model2VecEmbeddingModel =
        synchronized(lifecycleLock) {
            // Checked and assigned under [lifecycleLock] so concurrent callers share a single
            // model instead of loading it twice.
            sharedEmbeddingModel
                ?: run {
                    val created =
                        Model2VecEmbeddingModel.create(
                            ModelAssets(
                                ModelAssets.defaultCandidates(AppDataDirectory()),
                            ),
                        )
                    sharedEmbeddingModel = created
                    created
                }
        }

    /** The local LLM components, or null when there are no asset components or none can be built. */
    fun localLlmComponents(): LocalLlmComponents? {
        // Without asset components this returns null before the cache is consulted.
        val assets = assetComponents() ?: return null
        // A null result from create is not cached, so the next call tries again.
        return localLlmComponents
            ?: LocalLlmComponents.create(
                appConfig.localLlm,
                settingsStore,
                assets,
                AppDataDirectory(),
                ioDispatcher,
                logger,
            )?.also { localLlmComponents = it }
    }

    /** The asset components, or null when no [appDataDirectory] was supplied. */
    fun assetComponents(): AssetComponents? {
        // Only whether a directory was supplied matters here; the components are built against
        // AppDataDirectory().
        if (appDataDirectory == null) {
            return null
        }
        // The created components are cached, so later calls skip create.
        return assetComponents
            ?: AssetComponents.create(
                appConfig.assets,
                settingsStore,
                AppDataDirectory(),
                ioDispatcher,
                logger,
                clock,
            ).also { assetComponents = it }
    }

    /** Keeps [workspaceId] pinned as resident while [block] runs. */
    suspend fun <T> pinResident(
        workspaceId: WorkspaceId,
        block: suspend () -> T,
    ): T {
        // The pin is taken before the try, so the finally block only releases a pin that was
        // actually added.
        synchronized(lifecycleLock) {
            // Pins nest: two overlapping calls for the same workspace leave a count of 2, and the
            // entry stays until both finish.
            residencyPins[workspaceId] = (residencyPins[workspaceId] ?: 0) + 1
        }
        try {
            return block()
        } finally {
            synchronized(lifecycleLock) {
                // A missing entry counts as one pin, so the result is zero and the entry is
                // removed; the count never goes negative.
                val left = (residencyPins[workspaceId] ?: 1) - 1
                if (left <= 0) {
                    residencyPins.remove(workspaceId)
                } else {
                    residencyPins[workspaceId] = left
                }
            }
        }
    }

    /** Builds and caches the auto-sync components; null without a global handle or for team workspaces. */
    fun autoSyncComponents(
        scope: CoroutineScope,
        workspaceId: WorkspaceId,
    ): AutoSyncComponents? =
        globalHandle?.takeIf { workspaceKind(workspaceId) != "TEAM" }?.let {
            // One set of components is cached for the instance, so a later call returns it
            // regardless of the workspace or scope passed.
            autoSyncComponents ?: buildAutoSyncComponents(this, scope, workspaceId).also {
                autoSyncComponents = it
            }
        }

    // The shared HTTP client, created on first use when none was injected.
    private fun aiHttpClient(): HttpClient =
        httpClient ?: createAIHttpClient().also { httpClient = it }

    fun controlPlaneUrl(): String = DordatroEndpoints.serverUrl

    /**
     * The personal device-access facade for [workspaceId] bound to [serverUrl], or `null` without a
     * global database handle. Cached per workspace and rebuilt when the normalized URL differs.
     */
    fun personalDeviceAccess(
        workspaceId: WorkspaceId,
        serverUrl: String,
    ): PersonalDeviceAccess? {
        val global = globalHandle ?: return null
        // Surrounding spaces and all trailing slashes are dropped, so "host/ ", "host//" and
        // "host" share one cache entry and one endpoint URL.
        val normalized = serverUrl.trim().trimEnd('/')
        // A cached entry is reused only for the same normalized URL; a different URL builds a new
        // facade that replaces it.
        personalDeviceAccessByWorkspace[workspaceId]?.let {
            if (it.serverUrl == normalized) {
                return it
            }
        }
        val access =
            buildPersonalDeviceAccess(
                global,
                workspaceId,
                aiHttpClient(),
                normalized,
                secretStore,
                clock,
                ioDispatcher,
                logger,
                accountEndpoint(normalized),
                accountIdentitySession?.let { session -> suspend { session.currentSession() } },
                machineFingerprint,
            ) { personalAccount.hasSession() }
        personalDeviceAccessByWorkspace[workspaceId] = access
        return access
    }

    private fun personalDeviceAccess(workspaceId: WorkspaceId): PersonalDeviceAccess? =
        personalDeviceAccess(workspaceId, controlPlaneUrl())

    /**
     * Builds a new endpoint on every call, all sharing the one HTTP client.
     */
    fun accountEndpoint(serverUrl: String): AccountEndpoint =
        KtorAccountEndpoint(aiHttpClient(), serverUrl, logger)
}
