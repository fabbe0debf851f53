/*
 * Composition root for the desktop app. create() opens the encrypted global database, the
 * workspace database manager, the settings store and, when team auth config loads, an identity
 * session. Everything else is built lazily on first use and cached, either in single fields or in
 * maps keyed by workspace; the per-workspace document, chat and Brain graphs are guarded by
 * lifecycleLock and share a recency order capped at MAX_RESIDENT_WORKSPACES. Most routing calls
 * workspaceKind first: a TEAM workspace takes credentials, gateway, policy and catalogs from its
 * live TeamSyncComponents, and a PERSONAL one takes them from personal device access at the
 * control-plane URL. close() tears the graph down and closes the databases last.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.DordatroEndpoints
import com.dordatro.desktop.app.announcements.AnnouncementCenter
import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.core.agent.AgentPreflightService
import com.dordatro.desktop.core.agent.AgentSystemInstruction
import com.dordatro.desktop.core.agent.ManagedRoute
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.OpenAiCompatibleAIProvider
import com.dordatro.desktop.core.ai.RouteAwareAIProvider
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRedactionService
import com.dordatro.desktop.core.ai.agent.DordatroAgentModelProvider
import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.OwnKeyAgentModelProvider
import com.dordatro.desktop.core.ai.agent.OwnKeyCapabilityProbe
import com.dordatro.desktop.core.ai.agent.PersonalAgentPreparer
import com.dordatro.desktop.core.ai.agent.RedactedAgentRequest
import com.dordatro.desktop.core.ai.agent.RouteAwareAgentModelProvider
import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.dordatro.DordatroAiProvider
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.ai.dordatro.PersonalDordatroPreparer
import com.dordatro.desktop.core.ai.dordatro.RoutedDordatroAiEndpoint
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAIProvider
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAgentModelProvider
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.PersonalRouteEligibilityGuard
import com.dordatro.desktop.core.ai.provider.AiProviderCatalogLoader
import com.dordatro.desktop.core.ai.provider.AiProviders
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.provider.ProviderModelLister
import com.dordatro.desktop.core.ai.team.RedactedRequest
import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.ai.team.TeamWorkspaceAIProvider
import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SettingsSignInHistory
import com.dordatro.desktop.core.auth.SignInUrlPublishingLauncher
import com.dordatro.desktop.core.auth.SignOutResult
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.EffectiveTeamPrincipalProvider
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.domain.knowledge.PiiState
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.brain.SqlDelightBrainRepository
import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileDirectory
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileRepository
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamActivationSteps
import com.dordatro.desktop.core.data.team.TeamBrainMaterializationSummary
import com.dordatro.desktop.core.data.team.TeamBrainMaterializer
import com.dordatro.desktop.core.data.team.TeamDeviceRegistrar
import com.dordatro.desktop.core.data.team.TeamDeviceSasFlow
import com.dordatro.desktop.core.data.team.TeamJoinOperations
import com.dordatro.desktop.core.data.team.TeamMemberJoinFlow
import com.dordatro.desktop.core.data.team.TeamOwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.data.team.TeamWorkspaceActivator
import com.dordatro.desktop.core.data.team.TeamWorkspaceRegistrar
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.database.GlobalDatabaseFactory
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.GlobalDatabaseKeyProvider
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.DeviceGlobalState
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.domain.team.teamLockReason
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.ingestion.DeleteBrainUseCase
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.ingestion.classic.ImportFromClassicUseCase
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.account.KtorAccountEndpoint
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamBootstrapEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceApprovalEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoverySetupEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.network.auth.ProductionTeamAuthConfig
import com.dordatro.desktop.core.network.auth.WorkOsIdentitySession
import com.dordatro.desktop.core.network.help.KtorHelpNotesEndpoint
import com.dordatro.desktop.core.network.help.KtorHelpSearchEndpoint
import com.dordatro.desktop.core.network.tips.KtorChatTipsEndpoint
import com.dordatro.desktop.core.onboarding.AutoStartTrialUseCase
import com.dordatro.desktop.core.onboarding.StartTrialAndActivateUseCase
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.pii.EgressPolicy
import com.dordatro.desktop.core.pii.PersonalEgressPolicy
import com.dordatro.desktop.core.pii.PiiEgress
import com.dordatro.desktop.core.pii.PiiEgressTransformer
import com.dordatro.desktop.core.pii.PiiRedactionService
import com.dordatro.desktop.core.pii.TeamEgressPolicy
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.DesktopFileRevealer
import com.dordatro.desktop.core.platform.DesktopMachineFingerprint
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.product.BackendEnvironment
import com.dordatro.desktop.core.product.ChatTipsSource
import com.dordatro.desktop.core.product.HelpCorpus
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.product.HelpNotesBundle
import com.dordatro.desktop.core.product.HelpNotesCache
import com.dordatro.desktop.core.product.HelpNotesSource
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.security.JavaKeyringSecretStore
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.ChatTipsConfig
import com.dordatro.desktop.core.settings.JsonAppConfigLoader
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.core.settings.SettingsRememberedPromptChoices
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.PersonalRegistration
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.UseThisDeviceUseCase
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.warmup.SearchWarmup
import com.dordatro.desktop.features.settings.AgentSettingsPorts
import com.dordatro.desktop.features.settings.DordatroAiSettingsPorts
import com.dordatro.desktop.features.settings.OwnKeySettingsPorts
import com.dordatro.desktop.features.settings.PlanBillingPorts
import com.dordatro.desktop.features.settings.defaultDeviceDisplayName
import com.dordatro.desktop.features.team.TeamJoinSetup
import com.dordatro.desktop.features.team.TeamOwnerSetupSetup
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Device standings that warrant a banner. */
val STANDINGS_WORTH_A_BANNER: Set<DeviceStanding> = setOf(
    DeviceStanding.REPLACED,
    DeviceStanding.REMOVED,
    DeviceStanding.LIMIT_REACHED,
)

/**
 * Application-scoped dependencies shared by the desktop UI and domain workflows. Build it through
 * create, which opens the global database and reads the config files under the data directory.
 */
class AppDependencies internal constructor(
    val workspaceRepository: WorkspaceRepository,
    val logger: Logger,
    val clock: Clock,
    val secretStore: SecretStore,
    val settingsStore: SettingsStore,
    val appConfig: AppConfig,
    private val appDataDirectory: Path?,
    /** The global database; null where none is composed. */
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    internal val ioDispatcher: CoroutineDispatcher,
    // Drives sign-in and sign-out. Null when the team auth config is absent.
    private val accountIdentitySession: IdentitySessionProvider? = null,
    private val ownedTeamAuthHttpClient: HttpClient? = null,
    private val teamSignInUrl: StateFlow<String?>? = null,
    /** Product telemetry sink; defaults to the no-op [UsageReporter.None]. */
    val usage: UsageReporter = UsageReporter.None,
    val machineFingerprint: MachineFingerprint = DesktopMachineFingerprint(),
    val fileRevealer: FileRevealer = DesktopFileRevealer(logger),
    /** Replaces the real team-administration context a team workspace opens. */
    private val teamAdminContextOverride: (suspend (WorkspaceId, CoroutineScope) -> TeamAdminContext?)? = null,
    /** Replaces the real per-workspace agent edge. Null composes the real edge. */
    private val agentEdgeOverride: ((WorkspaceId) -> AgentEdge)? = null,
    /** Replaces the bundled + cache help corpus. */
    private val helpNotesOverride: HelpNotesSource? = null,
    /** Replaces the per-workspace help docs search. */
    private val helpDocsOverride: ((WorkspaceId) -> HelpDocsSearch)? = null,
    /** Opens platform browsers for account and identity flows. */
    private val systemBrowser: SystemBrowserLauncher = DesktopSystemBrowserLauncher(logger),
) : AutoCloseable {
    // Looked up and evicted under [lifecycleLock], so concurrent lookups share one graph per workspace.
    private val documentComponentsByWorkspace: MutableMap<WorkspaceId, DocumentComponents> = mutableMapOf()

    // One model serves every workspace's document graph. embeddingModel() creates it under
    // lifecycleLock, and it is closed only by close(), never when a workspace is evicted.
    private var sharedEmbeddingModel: Model2VecEmbeddingModel? = null

    // Chat graphs per workspace, filled by chatComponents under lifecycleLock and closed on
    // eviction. signOutAccount uses its keys to decide which workspaces get their running answers
    // cancelled.
    internal val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = mutableMapOf()

    // Brain repositories per workspace. Eviction drops them without closing them, because the
    // workspace database they use is closed separately through workspaceManager.
    private val brainRepositoriesByWorkspace: MutableMap<WorkspaceId, BrainRepository> = mutableMapOf()

    // Personal sync bundles, filled by syncComponents. While a workspace has an entry here,
    // mustStayResident keeps its graphs from being evicted; entries are cleared only in close().
    private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents> = mutableMapOf()

    // Team sync bundles per workspace. They are the only source of team credentials, bearers,
    // gateway providers, catalogs and egress policy; many team lookups return null or throw while
    // a workspace has no entry. An entry also keeps the workspace resident.
    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()

    // Built once by workspaceSyncManager(); the scope and server URL of that first call are kept
    // for later callers.
    private var workspaceSyncManager: WorkspaceSyncManager? = null

    // Built once by teamLifecycleOwner(). warmWorkspace needs it to exist already before it opens
    // a team workspace.
    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null

    // Shared client for the AI, help, tips, account and managed-run endpoints. aiHttpClient()
    // creates it on first use, and close() closes it.
    private var httpClient: HttpClient? = null

    /** AI provider catalog, read from `ai-providers.json` in the app data directory when there is one. */
    private val aiProviders: AiProviders = AiProviderCatalogLoader(
        appDataDirectory?.resolve("ai-providers.json"),
        logger,
    ).load()

    // Own-key provider settings over the settings and secret stores, using the provider catalog
    // loaded above. The own-key providers, model listing and the route resolver all read keys from
    // it.
    val aiProviderSettings = AIProviderSettings(
        settingsStore = settingsStore,
        secretStore = secretStore,
        ioDispatcher = ioDispatcher,
        logger = logger,
        providers = aiProviders,
    )

    // One instance is handed to every personal and team sync bundle, so they all report remote
    // document activity in the same place.
    val remoteDocumentActivity = RemoteDocumentActivity()

    // Shared gate that records whether sync lets a workspace open its database, pull or sync
    // remotely. teamLockReason registers team workspaces here, and sync recorders and bundles
    // receive the same instance.
    val mutationGate = com.dordatro.desktop.core.sync.WorkspaceMutationGate()

    // Mutable side for composition code that emits lock events; other callers see only the
    // read-only teamWorkspaceLocked view.
    internal val teamWorkspaceLockedFlow = MutableSharedFlow<WorkspaceId>(extraBufferCapacity = LOCKED_EVENT_BUFFER)
    val teamWorkspaceLocked: SharedFlow<WorkspaceId> = teamWorkspaceLockedFlow

    // Cached by updateComponents() on first call and closed in close().
    private var updateComponents: UpdateComponents? = null

    // Cached by assetComponents() once it is built; the local LLM components and document graphs
    // depend on it.
    private var assetComponents: AssetComponents? = null

    // Cached only after LocalLlmComponents.create returns a non-null value.
    private var localLlmComponents: LocalLlmComponents? = null

    /** Team principal backed by the global database, or no principal when there is none. */
    private val currentPrincipal: CurrentPrincipalProvider by lazy {
        // Evaluated once, on first access, and then passed into every chat graph. Without a global
        // handle the value stays CurrentPrincipalProvider.None for the life of this instance.
        globalHandle?.let { handle ->
            EffectiveTeamPrincipalProvider(
                GlobalTeamProfileStore(handle.database, clock, handle.writeLock),
                logger,
            )
        } ?: CurrentPrincipalProvider.None
    }

    // Monitor for the document, chat and Brain maps, the resident order, the pins, the active id,
    // the embedding model and the search warmup. The nested getOrPut calls re-enter it on the same
    // thread, which JVM monitors allow.
    internal val lifecycleLock = Any()

    // The workspace last marked active; evictInactiveOverCap always skips it.
    internal var activeWorkspaceId: WorkspaceId? = null

    // Insertion order doubles as recency. touch and markActiveWorkspace remove an id and add it
    // back, so the first element is the least recently used and is evicted first.
    internal val residentOrder = LinkedHashSet<WorkspaceId>()
    // Count of pinResident calls in progress per workspace. Any entry keeps the workspace
    // resident, and the entry is removed when its count reaches zero.
    private val residencyPins: MutableMap<WorkspaceId, Int> = mutableMapOf()

    // A single bundle rather than one per workspace: it is built for the first personal workspace
    // that asks for it.
    private var autoSyncComponents: AutoSyncComponents? = null

    // Lets at most SYNC_DISPATCHER_PARALLELISM (4) sync tasks run at once on ioDispatcher.
    // Personal and team sync bundles both receive it.
    private val syncDispatcher by lazy { ioDispatcher.limitedParallelism(SYNC_DISPATCHER_PARALLELISM) }
    // Own-key chat provider. For personal workspaces, workspaceAiProvider wraps it in the
    // route-eligibility gate.
    val aiProvider: AIProvider by lazy { OpenAiCompatibleAIProvider(aiHttpClient(), aiProviderSettings, logger) }
    // Help corpus source, built once and reused for the whole process.
    val helpNotes: HelpNotesSource by lazy {
        // An injected source is returned as it is, skipping the bundled corpus, cache and
        // endpoint.
        helpNotesOverride?.let { return@lazy it }
        val baseLocale = appConfig.agent.help.baseLocale
        // Without an app data directory there is no local cache and no remote endpoint.
        val live = appDataDirectory != null
        val corpus = HelpCorpus.loadBundled(baseLocale)
        val helpTrustRoots = BackendEnvironment.current.helpTrustRoots
        val current = ProductMetadata.CURRENT
        // A version that cannot be loaded falls back to AppVersion.UNKNOWN, so construction does
        // not fail.
        val version = AppVersion.load() ?: AppVersion.UNKNOWN
        // When not live, the cache and endpoint slots are null and only the bundled corpus and its
        // bundle check remain. loadSaved runs once on the new source before anyone reads it.
        HelpNotesSource(
            corpus,
            HelpNotesBundle(helpTrustRoots, current, baseLocale, version),
            if (live) HelpNotesCache.under(AppDataDirectory().resolveLocal()) else null,
            if (live) {
                // The timeout is configured in seconds and passed in milliseconds; for example, 20
                // becomes 20_000.
                KtorHelpNotesEndpoint(
                    aiHttpClient(),
                    controlPlaneUrl(),
                    appConfig.helpNotes.requestTimeoutSeconds * MILLIS_PER_SECOND,
                )
            } else {
                // With no endpoint, the source never fetches remote help notes.
                null
            },
            appConfig.helpNotes,
            logger,
            ioDispatcher,
        ).also { it.loadSaved() }
    }
    // Same live rule as helpNotes: without an app data directory there is neither a saved tips
    // file nor a remote endpoint.
    val chatTips: ChatTipsSource by lazy {
        // The local root comes from AppDataDirectory().resolveLocal(), not from the
        // appDataDirectory field; the field only decides whether the source is live.
        val live = appDataDirectory != null
        val config: ChatTipsConfig = appConfig.chatTips
        ChatTipsSource(
            ChatTipsSource.loadBundled(),
            if (live) AppDataDirectory().resolveLocal().resolve("tips").resolve("chat-tips.json") else null,
            if (live) {
                // maxBytes from the config bounds the fetched tips payload, and the timeout is
                // converted from seconds to milliseconds as for help notes.
                KtorChatTipsEndpoint(
                    aiHttpClient(),
                    config.url,
                    config.requestTimeoutSeconds * MILLIS_PER_SECOND,
                    config.maxBytes,
                )
            } else {
                // Only the bundled tips and bundled jobs are used in this case.
                null
            },
            config,
            logger,
            ioDispatcher,
            ChatTipsSource.loadBundledJobs(),
        ).also { it.loadSaved() }
    }

    // At most one device access per workspace, tied to its normalized server URL. A request for
    // another URL replaces the entry. close() clears the map.
    private val personalDeviceAccessByWorkspace: MutableMap<WorkspaceId, PersonalDeviceAccess> = mutableMapOf()
    // Decides each workspace's AI route from settings, provider keys, workspace type, device
    // registration, whether a control-plane URL is set, local model readiness and sign-in. Its
    // helpers receive this instance so they read current state at resolve time, not at
    // construction.
    val aiConfiguration: WorkspaceAiConfigurationResolver by lazy {
        WorkspaceAiConfigurationResolver(
            settingsStore = settingsStore,
            providerSettings = aiProviderSettings,
            workspaceType = WorkspaceTypeLookup(this),
            registration = registrationReader(PersonalDeviceAccessLookup(this)),
            serverConfigured = { controlPlaneUrl().isNotBlank() },
            localReady = LocalModelIdProvider(this),
            accountSignedIn = PersonalSessionCheck(this),
        )
    }
    // The identity may be null when sign-in is not configured; the endpoint is resolved through
    // PersonalAccountEndpointLoader each time the service asks for it.
    val personalAccount: PersonalAccountService by lazy {
        PersonalAccountService(
            identity = accountIdentitySession,
            endpoint = PersonalAccountEndpointLoader(this)::invoke,
            clock = clock,
            logger = logger,
        )
    }

    // A capacity of 1 lets useThisDevice call tryEmit without suspending. When the buffer is full,
    // tryEmit returns false and that signal is dropped.
    private val mutableDeviceMoves = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Emits Unit after this device claims a slot through useThisDevice.
    val deviceMoves: SharedFlow<Unit> = mutableDeviceMoves
    // Null means no banner. Only checkDeviceStandingAtStart sets a standing here;
    // refreshDeviceStanding and dismissDeviceStandingNotice only clear it.
    private val mutableDeviceStandingNotice = MutableStateFlow<DeviceStanding?>(null)
    // One tracker shared by every document graph and by the classic import.
    internal val importActivity = ImportActivityTracker()
    internal val announcements = AnnouncementCenter()
    val deviceStandingNotice: StateFlow<DeviceStanding?> = mutableDeviceStandingNotice.asStateFlow()

    // The endpoint and credentials are resolved per call through loaders, so a workspace's route
    // change takes effect without rebuilding. First access also creates usageScope.
    internal val dordatroAiUsage: DordatroAiUsageService by lazy {
        DordatroAiUsageService(
            endpoint = RoutedDordatroAiEndpoint(DordatroAiEndpointLoader(this)),
            credentialsFor = WorkspaceCredentialsLoader(this)::invoke,
            clock = clock,
            scope = usageScope,
            logger = logger,
        )
    }

    /** 进程级后台作用域；SupervisorJob：一路协程失败不株连其余协程。 */
    private var usageScopeStarted = false
    // Reading this lazy sets usageScopeStarted. close() can then cancel the scope only if it
    // exists, without creating one at shutdown.
    private val usageScope by lazy {
        usageScopeStarted = true
        CoroutineScope(SupervisorJob() + ioDispatcher)
    }

    /** auto-start-trial 装配：全流程委托 StartTrialAndActivateUseCase，本处只装配依赖。 */
    private val autoStartTrialDelegate: Lazy<AutoStartTrialUseCase?> = lazy {
        // Null when sign-in or the global database is missing; autoStartTrial is then null and
        // autoStartTrialIfEligible does nothing. The local workspace id is read when the trial
        // runs, not here.
        val activate = startTrialAndActivate(LocalWorkspaceIdProvider(this)) ?: return@lazy null
        AutoStartTrialUseCase(
            signedInSubject = { personalAccount.signedInSubject() },
            status = ResolvePersonalAccount(this),
            activate = { activate.run() },
            logger = logger,
        )
    }

    // Caches detection results for fixed tool text, up to FIXED_TOOL_TEXT_ENTRIES (512). Agent
    // redaction uses it only when the fixedToolTextCache speed setting is on.
    private val fixedToolTextDetections = DetectionCache(FIXED_TOOL_TEXT_ENTRIES)

    // One warmup for the process. The scope of the first searchWarmup caller is the one it keeps.
    private var sharedSearchWarmup: SearchWarmup? = null

    // Entries are keyed by personalCatalogKey or teamCatalogKey. Sign-in and sign-out clear it, so
    // a previous session's catalogs are not served.
    private val catalogCache = CatalogCache()

    // One binder per normalized control-plane URL, created by managedRunBinder.
    private val managedRunBinders: MutableMap<String, ManagedRunBinder> = mutableMapOf()

    // A running run is cancelled and its epoch advanced before a binding transition.
    val runLifecycle: RunLifecycle = RunLifecycleImpl(this)

    // One instance is shared by every workspace's chat graph.
    private val chatAutoPinMarks: ChatAutoPinMarks = ChatAutoPinMarksImpl(this)

    /** Returns the process-shared embedding model, creating it on first use. */
    private fun embeddingModel(): Model2VecEmbeddingModel =
        synchronized(lifecycleLock) {
            // Built under lifecycleLock, so concurrent document graph builds load the model assets
            // only once. The model comes from the default asset locations under the app data
            // directory.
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
    internal fun localLlmComponents(): LocalLlmComponents? {
        // No asset components, meaning no app data directory, means no local LLM. A null from
        // create is not cached, so every call tries to build it again.
        val assets = assetComponents() ?: return null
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
    internal fun assetComponents(): AssetComponents? {
        // Without an app data directory no asset components are ever built, and every caller that
        // depends on them gets null.
        if (appDataDirectory == null) {
            return null
        }
        // Built once and kept for later calls.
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
        // Counts nested pins. Two overlapping calls for one workspace give 2; when the first
        // finishes the count drops to 1, so the workspace stays pinned.
        synchronized(lifecycleLock) {
            residencyPins[workspaceId] = (residencyPins[workspaceId] ?: 0) + 1
        }
        // The finally block releases the pin even when block throws or is cancelled.
        try {
            return block()
        } finally {
            synchronized(lifecycleLock) {
                // A missing entry counts as 1, so left becomes 0 and the remove does no harm.
                // Unpinning does not evict anything; eviction happens on the next touch.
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
    internal fun autoSyncComponents(
        scope: CoroutineScope,
        workspaceId: WorkspaceId,
    ): AutoSyncComponents? =
        globalHandle?.takeIf { workspaceKind(workspaceId) != "TEAM" }?.let {
            // Cached in one field whatever workspaceId is, so a later call for another personal
            // workspace returns the bundle built for the first. A TEAM workspace always gets null,
            // even after caching, and workspaceKind throws when the registry row is missing.
            autoSyncComponents ?: buildAutoSyncComponents(this, scope, workspaceId).also {
                autoSyncComponents = it
            }
        }

    // The shared HTTP client, created on first use when none was injected.
    private fun aiHttpClient(): HttpClient =
        httpClient ?: createAIHttpClient().also { httpClient = it }

    // Every personal account, device, catalog and managed-run path reads the URL from here;
    // aiConfiguration treats a blank value as no server.
    fun controlPlaneUrl(): String = DordatroEndpoints.serverUrl

    /**
     * The personal device-access facade for [workspaceId] bound to [serverUrl], or `null` without a
     * global database handle. Cached per workspace and rebuilt when the normalized URL differs.
     */
    internal fun personalDeviceAccess(
        workspaceId: WorkspaceId,
        serverUrl: String,
    ): PersonalDeviceAccess? {
        // Null without a global database. refreshDeviceStanding and registerDeviceForAccount turn
        // that null into a SERVER_UNAVAILABLE AccountException.
        val global = globalHandle ?: return null
        // Trims whitespace and then trailing slashes; for example, "  srv//  " becomes "srv". The
        // cache comparison and the built access both use this form.
        val normalized = serverUrl.trim().trimEnd('/')
        // A cached access is reused only for the same normalized URL. A different URL builds a new
        // access that replaces the old one.
        personalDeviceAccessByWorkspace[workspaceId]?.let {
            if (it.serverUrl == normalized) {
                return it
            }
        }
        // When a session exists, the token supplier throws NOT_SIGNED_IN if it gets no access
        // token. Without a session the supplier is null. The trailing lambda reports whether the
        // personal account has a session.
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
                accountIdentitySession?.let { session -> suspend { session.accessToken() ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in again") } },
                machineFingerprint,
            ) { personalAccount.hasSession() }
        // Stored after a successful build; an exception during construction caches nothing.
        personalDeviceAccessByWorkspace[workspaceId] = access
        return access
    }

    // Overload bound to the current control-plane URL.
    internal fun personalDeviceAccess(workspaceId: WorkspaceId): PersonalDeviceAccess? =
        personalDeviceAccess(workspaceId, controlPlaneUrl())

    // A new endpoint object on each call, over the shared HTTP client.
    internal fun accountEndpoint(serverUrl: String): AccountEndpoint =
        KtorAccountEndpoint(aiHttpClient(), serverUrl, logger)

    // Every port is a lambda that runs when the settings UI calls it, so the device name, session
    // and workspace access are read at that moment. Sign-out runs in usageScope against the
    // control-plane URL.
    internal fun planBillingPorts(
        workspaceId: WorkspaceId,
        deviceDisplayName: () -> String,
    ): PlanBillingPorts =
        PlanBillingPorts(
            sessionState = accountIdentityState,
            identity = accountIdentity,
            signIn = { signInAccount() },
            cancelSignIn = { cancelSignInAccount() },
            signOut = { signOutAccount(usageScope, controlPlaneUrl()) },
            account = personalAccount,
            registerDevice = { registerDeviceForAccount(workspaceId, deviceDisplayName()) },
            openBrowser = { url -> openExternal(url) },
            // Binds this device to the account, then starts the trial for that device.
            startTrial = {
                val registration = registerDeviceForAccount(workspaceId, deviceDisplayName())
                personalAccount.startTrial(registration.deviceId)
            },
            devices = {
                refreshDeviceStanding(workspaceId)
                    ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no device snapshot")
            },
            useThisDevice = { request, deviceDisplayName ->
                useThisDevice(workspaceId, deviceDisplayName).run(request)
            },
            // Resolved on the IO dispatcher, as the display name lookup may block.
            defaultDeviceName = {
                withContext(ioDispatcher) { deviceDisplayName() }
            },
        )

    /**
     * Reads this device's standing from the server and returns it. The standing notice is
     * cleared unless the returned standing is one worth a banner.
     */
    internal suspend fun refreshDeviceStanding(workspaceId: WorkspaceId): AccountDevices? {
        // A missing device access is thrown as SERVER_UNAVAILABLE rather than returned as null.
        // Null is returned only when refreshDevices itself yields no snapshot.
        val registrar = personalDeviceAccess(workspaceId)?.registrar
            ?: throw AccountException(
                AccountErrorCode.SERVER_UNAVAILABLE,
                "no control plane is configured",
            )
        // The server is asked about the local device id and, when registered, the recorded
        // personal identity.
        val fresh = personalAccount.refreshDevices(
            registrar.localDeviceId(),
            registrar.current()?.personalIdentityId,
        )
        // A missing snapshot, or a standing not worth a banner, clears the notice.
        if (fresh == null || fresh.standing !in STANDINGS_WORTH_A_BANNER) {
            // Nothing is raised here. For example, a fresh REMOVED standing leaves whatever notice
            // already exists, and a null snapshot or a standing outside the three banner standings
            // clears it.
            mutableDeviceStandingNotice.value = null
        }
        return fresh
    }

    public fun dismissDeviceStandingNotice() {
        // The banner stays hidden until checkDeviceStandingAtStart sets a standing again.
        mutableDeviceStandingNotice.value = null
    }

    // Checks a signed-in, registered device's standing once; failures are logged, not surfaced.
    public suspend fun checkDeviceStandingAtStart(workspaceId: WorkspaceId) {
        // Signed-out users are skipped without any server call.
        if (personalAccount.signedInSubject() == null) return
        try {
            // Returns quietly when there is no device access, when the device is not registered,
            // or when there is no standing.
            val registrar = personalDeviceAccess(workspaceId)?.registrar ?: return
            registrar.current() ?: return
            val standing = refreshDeviceStanding(workspaceId)?.standing ?: return
            if (standing in STANDINGS_WORTH_A_BANNER) {
                mutableDeviceStandingNotice.value = standing
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so the caller's scope can stop; every other failure is only
            // logged, by class name.
            throw failure
        } catch (failure: Exception) {
            logger.info("device_standing_start_check_failed", "cause" to failure::class.simpleName)
        }
    }

    // Builds a use case whose ports claim the slot, drop cached route eligibility, invalidate
    // every personal device token and refresh the standing. The use case decides when each port
    // runs.
    internal fun useThisDevice(workspaceId: WorkspaceId, deviceDisplayName: String): UseThisDeviceUseCase =
        UseThisDeviceUseCase(
            { target ->
                val access =
                    personalDeviceAccess(workspaceId)
                        ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane is configured")
                // The new slot is claimed under the display name chosen when this use case was
                // built.
                access.registrar.claimSlot(deviceDisplayName, target)
                // Tells deviceMoves collectors that this device took over a slot.
                mutableDeviceMoves.tryEmit(Unit)
            },
            { routeEligibility.discard() },
            { invalidatePersonalDeviceTokens() },
            { refreshDeviceStanding(workspaceId) },
            logger,
        )

    private fun invalidatePersonalDeviceTokens() {
        // Tokens are invalidated for every cached workspace access, not only one, because the
        // account-level change applies to all of them.
        personalDeviceAccessByWorkspace.values.forEach { it.sessionProvider.invalidate() }
    }

    // Throws SERVER_UNAVAILABLE when there is no device access; otherwise the registrar registers
    // the device and returns the registration, whose deviceId starts trials.
    internal suspend fun registerDeviceForAccount(workspaceId: WorkspaceId, deviceDisplayName: String): PersonalRegistration {
        val access =
            personalDeviceAccess(workspaceId)
                ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane is configured")
        return access.registrar.registerForAccount(deviceDisplayName)
    }

    // A new endpoint on each call, over the shared HTTP client.
    internal fun dordatroAiEndpoint(serverUrl: String): DordatroAiEndpoint =
        KtorDordatroAiEndpoint(aiHttpClient(), serverUrl, logger)

    /**
     * The Dordatro AI settings ports for [workspaceId], or `null` when there is no `globalHandle`.
     */
    internal fun aiSettingsPorts(workspaceId: WorkspaceId): DordatroAiSettingsPorts? {
        // Without the global database there is no device access or route data, so no settings
        // ports are built.
        globalHandle ?: return null
        return DordatroAiSettingsPorts(
            workspaceId = workspaceId.value,
            resolver = aiConfiguration,
            usage = dordatroAiUsage,
            clock = clock,
            isRegistered = { personalDeviceAccess(workspaceId)?.registrar?.isRegistered() ?: false },
            activate = { deviceName -> registerDeviceForAccount(workspaceId, deviceName) },
            catalog = fetchCatalog@{
                // Without credentials the endpoint is never called.
                val credentials = dordatroAiCredentials(workspaceId)
                    ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "no Dordatro AI credentials")
                // A null bearer is sent as an empty string.
                dordatroAiEndpoint(controlPlaneUrl()).catalog(credentials.bearer().orEmpty())
            },
            // Checked on the IO dispatcher.
            serverConfigured = { withContext(ioDispatcher) { personalDeviceAccess(workspaceId) != null } },
        )
    }

    // Overload for a workspace id already known when the use case is built.
    internal fun startTrialAndActivate(workspaceId: WorkspaceId): StartTrialAndActivateUseCase? =
        startTrialAndActivate { workspaceId }

    // Delegates to autoStartTrialDelegate, so the use case is built only when first needed.
    private val autoStartTrial: AutoStartTrialUseCase? by autoStartTrialDelegate

    /**
     * Run the onboarding auto-trial if this profile is eligible. A missing use case does nothing,
     * a thrown failure is logged and swallowed, and only a [TrialStart.Ready] outcome is tracked
     * as a started trial.
     */
    suspend fun autoStartTrialIfEligible() {
        // A null use case or a null outcome returns early; a failure is logged by class name and
        // then treated like null.
        val outcome = runCatching { autoStartTrial?.runIfEligible() }
            .onFailure { logger.warn("auto_trial_failed", "cause" to it::class.simpleName) }
            .getOrNull() ?: return
        // Only TrialStart.Ready counts as a started trial in usage telemetry.
        if (outcome == TrialStart.Ready) usage.track(UsageEvent.TrialStarted)
    }

    /** Route-eligibility guard, built on first use over [fetchRouteEligibility]. */
    val routeEligibility: PersonalRouteEligibilityGuard by lazy {
        // The guard gets three ports: the signed-in subject, fetchRouteEligibility through
        // RouteEligibilityFetch, and device registration through RegisterWorkspaceDevice.
        // useThisDevice, startTrialAndActivate and signOutAccount call discard on it.
        PersonalRouteEligibilityGuard({ personalAccount.signedInSubject() }, RouteEligibilityFetch(this)::invoke, RegisterWorkspaceDevice(this)::invoke, logger)
    }

    /**
     * Start the trial and activate the personal route, end to end.
     *
     * Wires the use case's ports: the signed-in subject, the interactive sign-in, and
     * registering this device for the workspace before starting the trial. Null when
     * sign-in/persistence isn't configured.
     */
    internal fun startTrialAndActivate(workspaceId: suspend () -> WorkspaceId): StartTrialAndActivateUseCase? =
        if (accountIdentitySession == null || globalHandle == null) null
        else
            StartTrialAndActivateUseCase(
                signedInSubject = { personalAccount.signedInSubject() },
                signIn = { (signInAccount() as? AuthSessionState.Active)?.subject },
                startTrial = {
                    val registration =
                        registerDeviceForAccount(workspaceId(), defaultDeviceDisplayName())
                    personalAccount.startTrial(registration.deviceId)
                },
                settingsStore = settingsStore,
                discardEligibility = { routeEligibility.discard() },
                logger = logger,
            )

    /**
     * Fetch the current route-eligibility answer for the signed-in account's registered
     * device from the control plane's account endpoint. Throws a typed [AccountException]
     * when sign-in isn't configured or no access token can be obtained; answers an
     * unattested denial when no device is registered.
     */
    internal suspend fun fetchRouteEligibility(): RouteEligibilityAnswer {
        // Without a configured session the call throws instead of answering.
        val session =
            accountIdentitySession
                ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign-in not configured")
        // A new account endpoint for the current control-plane URL.
        val api = accountEndpoint(controlPlaneUrl())
        val accessToken =
            try {
                // A missing token and an AuthException both become NOT_SIGNED_IN, so callers
                // handle a single error type.
                session.accessToken() ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in again")
            } catch (e: AuthException) {
                // sign-out / failed refresh → a typed not-signed-in error.
                throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in again", e)
            }
        // Null when there is no global handle or when the loader finds no registered device;
        // either case returns the denial below.
        val deviceId =
            globalHandle?.let { handle ->
                // I/O (DB) off the caller's dispatcher
                withContext(ioDispatcher) {
                    RouteDeviceIdLoader(handle, this@AppDependencies)()
                }
            }
                // No local device registration → answer an unattested denial.
                ?: return RouteEligibilityAnswer(
                    eligible = false,
                    denial = RouteEligibilityDenial.DEVICE_NOT_REGISTERED,
                    serverTime = clock.instant(),
                    validUntil = clock.instant(),
                    capabilities = emptySet(),
                )
        // Only this path asks the server; the denial above is built locally, with both timestamps
        // set to now and no capabilities.
        return api.routeEligibility(accessToken, deviceId)
    }

    /** The `own_key` agent provider, gated by route eligibility for [workspaceId]. */
    private fun gatedOwnKeyAgentProvider(workspaceId: WorkspaceId): AgentModelProvider =
        EligibilityGatedAgentModelProvider(OwnKeyAgentModelProvider(aiHttpClient(), aiProviderSettings, logger),
            PersonalRoute.OWN_KEY, workspaceId, routeEligibility)

    /**
     * Composes the settings page's `own_key` ports over a [ProviderModelLister].
     * Resolves each provider's key from [AIProviderSettings]; a provider with no key
     * returns [ModelListOutcome.KeyRejected].
     */
    internal fun ownKeySettingsPorts(): OwnKeySettingsPorts {
        // A new lister on each call, over the shared HTTP client.
        val lister = ProviderModelLister(aiHttpClient(), logger)
        return OwnKeySettingsPorts(
            { provider, key -> lister.list(provider, key) },
            // No key stored → cannot list → reported as key-rejected.
            { provider ->
                val key = aiProviderSettings.apiKeyFor(provider)
                // No model request is made without a stored key.
                if (key == null) ModelListOutcome.KeyRejected
                else lister.list(provider, key)
            },
            { url -> logger.info("Own-key settings link: $url") },
        )
    }

    /**
     * Composes the Agent settings ports: the local attestation store and the own-key
     * capability probe, run through the eligibility-gated provider for [workspaceId].
     */
    internal fun agentSettingsPorts(workspaceId: WorkspaceId): AgentSettingsPorts {
        // Attestations expire after ownKeyAttestationTtlDays from the eligibility config.
        val attestations =
            EligibilityAttestationStore(settingsStore, clock, appConfig.agent.eligibility.ownKeyAttestationTtlDays)
        // The probe calls the model through the eligibility-gated own-key provider, and
        // maxOutputTokens from the config limits its output.
        val probe =
            OwnKeyCapabilityProbe(
                provider = gatedOwnKeyAgentProvider(workspaceId),
                providerSettings = aiProviderSettings,
                store = attestations,
                logger = logger,
                maxOutputTokens = appConfig.agent.eligibility.probeMaxOutputTokens,
            )
        return AgentSettingsPorts(
            attestations = attestations,
            probe = { probe.probe() },
            clock = clock,
        )
    }

    /**
     * Resolve the [DordatroAiCredentials] for [workspaceId].
     *
     * For a `TEAM` workspace (when [globalHandle] is set) the credentials come from that
     * workspace's Team sync components. Otherwise the workspace must resolve to a
     * [WorkspaceAiConfiguration.DordatroAi] route and have personal device access. Returns null
     * when the Team components, the route or the device access is missing.
     */
    internal suspend fun dordatroAiCredentials(workspaceId: WorkspaceId): DordatroAiCredentials? {
        // The TEAM branch runs only with a global handle; workspaceKind would otherwise throw in
        // requireGlobal.
        if (globalHandle != null && workspaceKind(workspaceId) == "TEAM") {
            // Team credentials exist only while the workspace's sync components are live; nothing
            // is built here on demand.
            val teamSync = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            return TeamDordatroAiCredentials(teamSync)
        }
        // The route check comes first, so device access is only resolved for workspaces routed to
        // Dordatro AI.
        if (aiConfiguration.resolve(workspaceId) !is WorkspaceAiConfiguration.DordatroAi) return null
        val access = personalDeviceAccess(workspaceId) ?: return null
        return PersonalDordatroAiCredentials(access)
    }

    /**
     * A bearer-token lookup for [workspaceId]: supplied by the Team sync components when
     * [workspaceId] is a `TEAM` workspace (and [globalHandle] is set), or by the personal device
     * access when an account is signed in. Null when no identity is available.
     */
    fun signedInBearer(workspaceId: WorkspaceId): (suspend () -> String?)? {
        // Same TEAM test as dordatroAiCredentials: the team bearer comes only from live sync
        // components.
        if (globalHandle != null && workspaceKind(workspaceId) == "TEAM") {
            val teamSync = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            return SignedInBearer(teamSync)::invoke
        }
        // A personal bearer needs a signed-in subject as well as device access.
        if (personalAccount.signedInSubject() == null) return null
        val access = personalDeviceAccess(workspaceId) ?: return null
        // The returned function reads the access token from the device access each time it is
        // called.
        return AccessTokenSource(access)::invoke
    }

    /**
     * Help-docs search for [workspaceId].
     *
     * Returns [helpDocsOverride]'s result when it is set. Otherwise returns null when help docs
     * are disabled in the app config or no bearer lookup is available; the endpoint targets the
     * workspace's Team server URL when known, else the control plane.
     */
    private fun helpDocsSearch(workspaceId: WorkspaceId): HelpDocsSearch? {
        // An override skips the enabled flag and the bearer check.
        helpDocsOverride?.let { return it(workspaceId) }
        if (!appConfig.helpDocs.enabled) return null
        val bearer = signedInBearer(workspaceId) ?: return null
        // A team workspace with live components uses its server URL; all others use the control
        // plane.
        val serverUrl = teamSyncComponentsByWorkspace[workspaceId]?.serverUrl
            ?: controlPlaneUrl()
        // The binder is shared per URL with the managed agent provider, so knownServerRun sees
        // runs started by agent requests against the same server.
        val binder = managedRunBinder(serverUrl)
        return KtorHelpSearchEndpoint(
            httpClient = aiHttpClient(),
            baseUrl = serverUrl,
            bearer = bearer,
            knownServerRun = binder::knownServerRun,
            logger = logger,
        )
    }

    /**
     * The Dordatro AI [AIProvider] for a personal workspace: an [DordatroAiProvider] over the
     * OpenAI-compatible chat-completions transport, built on [aiHttpClient], against the
     * control plane's chat-completions URL, presenting the device access credentials and
     * running [PersonalDordatroPreparer]. Null when no device access is available.
     */
    private suspend fun personalDordatroAiProvider(workspaceId: WorkspaceId): AIProvider? {
        // A blank URL still goes to personalDeviceAccess; a null access means no provider, and the
        // route-aware provider gets null from its dordatroAi lambda.
        val serverUrl = controlPlaneUrl()
        val access = personalDeviceAccess(workspaceId, serverUrl) ?: return null
        // The chat-completions URL is derived from the control-plane URL, and the credentials read
        // from the same device access that was just resolved.
        return DordatroAiProvider(
            transport = OpenAiChatCompletionsTransport(aiHttpClient(), logger),
            chatCompletionsUrl = DordatroAiProvider.chatCompletionsUrl(serverUrl),
            credentials = PersonalDordatroAiCredentials(access),
            preparer = PersonalDordatroPreparer(),
            logger = logger,
        )
    }

    /**
     * The [AIProvider] bound to [workspaceId].
     *
     * A `TEAM` workspace goes through a [TeamWorkspaceAIProvider] with the workspace's gateway
     * provider, the stored AI route, the local provider when a local model is ready, and the
     * workspace's team AI policy mode (null when unset or unknown).
     *
     * Every other workspace gets a [RouteAwareAIProvider] over the eligibility-gated own-key
     * provider, the personal Dordatro AI provider, the personal egress policy, PII redaction and,
     * when local LLM components exist, the eligibility-gated local provider.
     */
    internal fun workspaceAiProvider(workspaceId: WorkspaceId): AIProvider {
        // The kind is read once here; a workspace whose kind changes needs a new provider.
        val workspaceKind = workspaceKind(workspaceId)
        return if (workspaceKind == "TEAM") {
            // Each lambda is evaluated per request, so the gateway, route and policy reflect the
            // current state. The stored policy mode is an enum name, and an unknown name becomes
            // null through runCatching. The local provider is passed only when a model is ready.
            TeamWorkspaceAIProvider({ teamSyncComponentsByWorkspace[workspaceId]?.gatewayAiProvider }, logger, { AiRoute.fromStorage(settingsStore.get().aiRoute) }, {
                localLlmComponents()?.takeIf { it.manager.readyModel() != null }?.provider
            }, { settingsStore.get().teamAiPolicyModes[workspaceId.value]?.let { runCatching { TeamAiPolicyMode.valueOf(it) }.getOrNull() } })
        } else {
            // Own-key requests go through the eligibility gate, and the managed provider is
            // resolved on each request.
            RouteAwareAIProvider(
                workspaceId = workspaceId,
                resolver = aiConfiguration,
                ownKey = EligibilityGatedAIProvider(
                    delegate = aiProvider,
                    route = PersonalRoute.OWN_KEY,
                    workspaceId = workspaceId,
                    guard = routeEligibility,
                ),
                dordatroAi = { personalDordatroAiProvider(workspaceId) },
                logger = logger,
                egressPolicy = PersonalEgressPolicy(settingsStore),
                redaction = object : RedactionService {
                    // Each redaction builds a new PiiRedactionService from the workspace's current
                    // PII stack. Calling documentComponents rebuilds the document graph if it was
                    // evicted.
                    override suspend fun redact(request: AIRequest): RedactedRequest {
                        val pii = documentComponents(workspaceId).pii
                        return PiiRedactionService(
                            stack = pii.stack,
                            computeDispatcher = Dispatchers.Default,
                            detectorVersion = pii.detectorVersion,
                            splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
                        ).redact(request)
                    }
                },
                local = localLlmComponents()?.provider
                    ?.let { EligibilityGatedAIProvider(it, PersonalRoute.LOCAL, workspaceId, routeEligibility) },
            )
        }
    }

    /**
     * The agent edge for [workspaceId]: [agentEdgeOverride]'s result when it is set and
     * non-null, otherwise [productionAgentEdge].
     */
    internal fun agentEdge(workspaceId: WorkspaceId): AgentEdge {
        // A null result from the override falls through to the production edge.
        agentEdgeOverride?.invoke(workspaceId)?.let { return it }
        return productionAgentEdge(workspaceId)
    }

    private fun agentRedactionOptions(): PiiRedactionService.Options {
        // Every redaction option comes from the agent speed settings, read when this is called.
        val speed = appConfig.agent.speed
        return PiiRedactionService.Options(
            cacheSpans = speed.spanCache,
            protocolWords = speed.protocolWords,
            fixedInstructions = if (speed.skipFixedInstruction) AgentSystemInstruction.FIXED else emptySet(),
            fixedTextCache = fixedToolTextDetections.takeIf { speed.fixedToolTextCache },
            plainIdentifiers = speed.plainIdentifiers,
        )
    }

    // Like the chat redaction in workspaceAiProvider, but with the agent options, and with a new
    // service built on each request.
    internal fun personalAgentRedaction(workspaceId: WorkspaceId): AgentRedactionService =
        object : AgentRedactionService {
            override suspend fun redact(request: AgentModelRequest): RedactedAgentRequest {
                val pii = documentComponents(workspaceId).pii
                return PiiRedactionService(
                    stack = pii.stack,
                    computeDispatcher = Dispatchers.Default,
                    detectorVersion = pii.detectorVersion,
                    options = agentRedactionOptions(),
                    splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
                ).redact(request)
            }
        }

    // Built once per call from the current PII stack. teamSyncComponents calls it when it builds
    // the team sync ports.
    internal fun teamRedactionService(workspaceId: WorkspaceId): PiiRedactionService {
        val pii = documentComponents(workspaceId).pii
        return PiiRedactionService(
            stack = pii.stack,
            computeDispatcher = Dispatchers.Default,
            detectorVersion = pii.detectorVersion,
            options = agentRedactionOptions(),
            splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
        )
    }

    // Created once under lifecycleLock. Warming embeds SEARCH_WARM_TEXT with the shared embedding
    // model, and needed is rechecked each time from the warmSearch setting.
    internal fun searchWarmup(scope: CoroutineScope): SearchWarmup = synchronized(lifecycleLock) {
        sharedSearchWarmup ?: SearchWarmup(
            needed = { appConfig.agent.speed.warmSearch },
            warm = { embeddingModel().embed(SEARCH_WARM_TEXT) },
            scope = scope,
            logger = logger,
        ).also { sharedSearchWarmup = it }
    }

    // Whether an agent request in this workspace would go through the PII detector.
    internal fun detectorWouldRun(workspaceId: WorkspaceId): suspend () -> Boolean {
        // The kind and the egress policy are resolved now; the returned check reads the config,
        // the PII model and the route only when it is invoked.
        val team = workspaceKind(workspaceId) == "TEAM"
        val policy = egressPolicy(workspaceId)
        return {
            // False whenever preloadDetector is off or the PII model is unavailable, whatever the
            // route.
            appConfig.agent.speed.preloadDetector && documentComponents(workspaceId).pii.modelAvailable && when {
                // A team workspace without live sync components answers false instead of letting
                // the team policy throw. For example, a personal workspace with redaction required
                // and the OwnKey route gives true.
                team -> teamSyncComponentsByWorkspace[workspaceId]?.let { policy.redactionRequired() } ?: false
                // In a personal workspace the detector runs only when redaction is required and
                // the route is DordatroAi or OwnKey. Any other route gives false.
                !policy.redactionRequired() -> false
                else -> when (aiConfiguration.resolve(workspaceId)) {
                    is WorkspaceAiConfiguration.DordatroAi, is WorkspaceAiConfiguration.OwnKey -> true
                    else -> false
                }
            }
        }
    }

    // Builds a new edge, with provider, preflight and workspace type, on each call.
    internal fun productionAgentEdge(workspaceId: WorkspaceId): AgentEdge {
        val team = workspaceKind(workspaceId) == "TEAM"
        // The gateway lambda reads the live team components per request; it yields null when none
        // are live.
        val provider: AgentModelProvider = if (team) {
            TeamGatewayAgentProvider(
                gateway = { teamSyncComponentsByWorkspace[workspaceId]?.gatewayAgentProvider },
            )
        } else {
            // Same own-key, managed and redaction wiring as the personal chat provider, but for
            // agent requests, with detector stats taken from the current PII stack.
            RouteAwareAgentModelProvider(
                workspaceId = workspaceId,
                resolver = aiConfiguration,
                ownKey = gatedOwnKeyAgentProvider(workspaceId),
                dordatroAi = { personalDordatroAgentProvider(workspaceId) },
                logger = logger,
                egressPolicy = PersonalEgressPolicy(settingsStore),
                redaction = personalAgentRedaction(workspaceId),
                detectorStats = { documentComponents(workspaceId).pii.stack.stats() },
            )
        }
        // Same store settings as agentSettingsPorts, so a probe recorded there is found in
        // preflight.
        val attestationStore = EligibilityAttestationStore(
            settingsStore = settingsStore,
            clock = clock,
            ttlDays = appConfig.agent.eligibility.ownKeyAttestationTtlDays,
        )
        // managedRoute reads the catalog through the cache, while freshManagedRoute forces a
        // refresh of the same entry.
        val preflight = AgentPreflightService(
            configuration = { aiConfiguration.resolve(workspaceId) },
            managedRoute = { managedAgentRoute(workspaceId, team) },
            freshManagedRoute = { managedAgentRoute(workspaceId, team, fresh = true) },
            attestation = { baseUrl, model -> attestationStore.find(baseUrl, model) },
            clock = clock,
        )
        // The workspace type follows the kind that was read once above.
        return AgentEdge(
            provider = provider,
            preflight = preflight,
            workspaceType = if (team) WorkspaceType.TEAM else WorkspaceType.PERSONAL,
        )
    }

    // The key includes the signed-in subject, so another account gets a separate entry; a null
    // subject is rendered as the text "null".
    private fun personalCatalogKey(serverUrl: String): String =
        "personal|$serverUrl|${personalAccount.signedInSubject()}"

    // The identity hash of the components instance is part of the key, so newly built components
    // never reuse the catalog of an earlier instance.
    private fun teamCatalogKey(workspaceId: WorkspaceId, components: TeamSyncComponents): String =
        "team|${components.serverUrl}|${workspaceId.value}|${System.identityHashCode(components)}"

    /**
     * Resolves the [CatalogCache.Read] for a managed-AI route: loads the catalog
     * straight from [fetch] when the agent speed setting doesn't reuse catalogs,
     * otherwise goes through [catalogCache], refreshing the entry when [fresh].
     * [key] identifies the cached entry; [fetch] loads it on a miss.
     */
    private suspend fun catalogFor(
        key: String,
        fresh: Boolean,
        fetch: suspend () -> AiCatalog,
    ): CatalogCache.Read =
        when {
            // With reuse off, the catalog is fetched on every call and reported as not reused.
            !appConfig.agent.speed.reuseCatalog -> CatalogCache.Read(fetch(), reused = false)
            // fresh replaces the cached entry; otherwise get returns the cached entry or fetches
            // it on a miss.
            fresh -> catalogCache.refresh(key, fetch)
            else -> catalogCache.get(key, fetch)
        }

    /**
     * The managed-AI route for [workspaceId]: a team workspace goes through its
     * paired gateway components, everything else through the control-plane
     * account. Null when that side has no components, no AI endpoint, or no
     * credentials.
     */
    private suspend fun managedAgentRoute(
        workspaceId: WorkspaceId,
        team: Boolean,
        fresh: Boolean = false,
    ): ManagedRoute? {
        // Team routes need both live components and an AI endpoint; a missing one returns null.
        if (team) {
            // Team workspace: the gateway machinery paired for this workspace.
            val components = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            val endpoint = components.aiEndpoint ?: return null
            // The control token is obtained before the catalog read and serves both the policy and
            // the catalog call.
            val token = components.controlSession.controlToken(components.binding)
            // The org policy is fetched on every route resolution, including when the catalog is
            // served from the cache.
            val policy = components.aiGateway.policy(token)
            val read =
                catalogFor(
                    teamCatalogKey(workspaceId, components),
                    fresh,
                ) { endpoint.catalog(token.token) }
            // The relay is the team's server URL, not the control plane.
            return ManagedRoute(read.catalog, components.serverUrl, policy, catalogReused = read.reused)
        }
        val serverUrl = controlPlaneUrl()
        // Credentials missing, for example on a non-managed route, return null. The bearer is read
        // once and reused by the fetch.
        val bearer = (dordatroAiCredentials(workspaceId) ?: return null).bearer()
        // The cached entry is keyed by subject and URL, so workspaces of the same account share
        // one personal catalog.
        val read = catalogFor(personalCatalogKey(serverUrl), fresh) { dordatroAiEndpoint(serverUrl).catalog(bearer) }
        return ManagedRoute(
            catalog = read.catalog,
            relayUrl = serverUrl,
            // No org policy on the account-managed path.
            policy = null,
            catalogReused = read.reused,
        )
    }

    /**
     * Returns a hook that warms the shared model catalog cache for the workspace.
     *
     * PERSONAL: fetches the catalog with the personal bearer at the control-plane URL.
     * TEAM:     fetches the catalog with the live control token at the team's DORDATRO-AI endpoint.
     *
     * No-ops on a non-DORDATRO-AI configuration or when the team endpoint is not ready.
     */
    internal fun catalogPrefetch(workspaceId: WorkspaceId): suspend () -> Unit = { prefetchCatalog(workspaceId) }

    private suspend fun prefetchCatalog(workspaceId: WorkspaceId) {
        // No-op when catalog reuse is off — no background call is issued.
        if (!appConfig.agent.speed.reuseCatalog) return
        // Only DORDATRO-AI workspaces use the shared catalog cache.
        val config = aiConfiguration.resolve(workspaceId)
        if (config !is WorkspaceAiConfiguration.DordatroAi) return

        // Personal path: the catalog is fetched with the personal bearer at the control plane,
        // using the same key managedAgentRoute reads.
        if (workspaceKind(workspaceId) != "TEAM") {
            val baseUrl = controlPlaneUrl()
            // No credentials, for example without device access, means no prefetch.
            val credentials = dordatroAiCredentials(workspaceId) ?: return
            val bearer = credentials.bearer()
            catalogCache.prefetch(personalCatalogKey(baseUrl)) {
                // A new endpoint object for this prefetch only.
                KtorDordatroAiEndpoint(aiHttpClient(), baseUrl, logger).catalog(bearer)
            }
        } else {
            // Team path: live components and an AI endpoint are both required; the control token
            // is obtained before the prefetch.
            val components = teamSyncComponentsByWorkspace[workspaceId] ?: return
            val endpoint = components.aiEndpoint ?: return
            val sessionController = components.controlSession
            val token = sessionController.controlToken(components.binding)
            // Same key as managedAgentRoute uses for this components instance, so a later route
            // read can reuse the entry.
            catalogCache.prefetch(teamCatalogKey(workspaceId, components)) {
                endpoint.catalog(token.token)
            }
        }
    }

    /**
     * Personal agent provider backed by the signed-in user's device access at the control plane.
     * `null` when the device access could not be obtained.
     */
    private suspend fun personalDordatroAgentProvider(workspaceId: WorkspaceId): AgentModelProvider? {
        // The binder and the credentials both use the same control-plane URL.
        val baseUrl = controlPlaneUrl()
        val access = personalDeviceAccess(workspaceId, baseUrl) ?: return null
        // earlyRunAllowed calls accountKnownPaid through AccountKnownPaidCheck on each check.
        return DordatroAgentModelProvider(
            transport = OpenAiChatCompletionsTransport(aiHttpClient(), logger),
            chatCompletionsUrl = DordatroAgentModelProvider.chatCompletionsUrl(baseUrl),
            credentials = PersonalDordatroAgentCredentials(access),
            preparer = PersonalAgentPreparer(),
            logger = logger,
            runs = managedRunBinder(baseUrl),
            earlyRunAllowed = AccountKnownPaidCheck(this)::invoke,
        )
    }

    /**
     * True when the snapshot the service holds belongs to the currently signed-in subject and its
     * entitlement is paid both at the local clock and at the server's own time.
     */
    internal fun accountKnownPaid(): Boolean {
        // No snapshot or no status means not known to be paid.
        val snapshot = personalAccount.snapshot.value ?: return false
        val status = snapshot.status ?: return false
        // Gate on the current subject: the held snapshot may belong to a different account.
        if (snapshot.subject != personalAccount.signedInSubject()) return false
        // Paid at both clocks: an entitlement ending at 10:00, checked when the local clock reads
        // 09:59 and the server time is 10:01, gives false.
        return status.entitlement.isPaidAt(clock.instant()) &&
            status.entitlement.isPaidAt(status.serverTime)
    }

    /** One binder per control-plane URL, keyed without surrounding whitespace or trailing slashes. */
    @Synchronized
    private fun managedRunBinder(baseUrl: String): ManagedRunBinder {
        // Normalized like personalDeviceAccess. The endpoint is built from the first caller's URL
        // as given, not from the key.
        val key = baseUrl.trim().trimEnd('/')
        // Locked with @Synchronized on this instance, so concurrent callers for one URL get one
        // binder; completions run in usageScope.
        return managedRunBinders.getOrPut(key) {
            val endpoint = KtorDordatroAiEndpoint(aiHttpClient(), baseUrl, logger)
            ManagedRunBinder(
                start = { request, bearer -> endpoint.startManagedRun(request, bearer) },
                logger = logger,
                complete = { runId, bearer -> endpoint.completeManagedRun(runId, bearer) },
                completionScope = usageScope,
            )
        }
    }

    // requireNotNull throws IllegalArgumentException with this message when no global database was
    // composed.
    private fun requireGlobal(): GlobalDatabaseHandle =
        requireNotNull(globalHandle) { "workspace graphs require the production global database" }

    // Null without a global handle or when no record is stored.
    internal fun teamLifecycleRecord(workspaceId: WorkspaceId): TeamWorkspaceLifecycleRecord? =
        globalHandle?.let {
            GlobalTeamLifecycleStore(it.database, clock, it.writeLock).find(workspaceId)
        }

    // Throws without a workspace manager. For TEAM, a lock reason fails the open before the
    // database is touched, and the message names the reason.
    internal fun workspaceHandle(workspaceId: WorkspaceId): WorkspaceDatabaseHandle {
        val manager = requireNotNull(workspaceManager) { "workspace graphs require the workspace manager" }
        val kind = workspaceKind(workspaceId)
        if (kind == "TEAM") {
            val reason = teamLockReason(workspaceId)
            require(reason == null) { "Team Workspace is locked by lifecycle state: ${reason?.name}" }
        }
        // The manager opens the workspace database for its kind.
        return manager.open(workspaceId, kind)
    }

    // Null without a global database or for non-team workspaces; both count as not locked.
    fun teamLockReason(workspaceId: WorkspaceId): TeamLockReason? {
        val global = globalHandle ?: return null
        if (workspaceKind(workspaceId) != "TEAM") return null
        // The workspace is registered in the gate before its current state is read below.
        mutationGate.registerTeam(workspaceId)
        val profile = GlobalTeamProfileStore(global.database, clock, global.writeLock).find(workspaceId)
        val record = GlobalTeamLifecycleStore(global.database, clock, global.writeLock).find(workspaceId)
        // Combines the stored workspace state, the lifecycle record and whether the gate currently
        // permits opening the database.
        return teamLockReason(
            workspaceState = profile?.workspaceState,
            lifecycle = record,
            syncIdle = mutationGate.current(workspaceId).permitsDatabaseOpen,
        )
    }

    // With identity configured, the lifecycle is reconciled with the server and pending
    // activations are run before the local reason is read. A failure is logged and the reason from
    // the last stored state is returned.
    suspend fun recheckTeamLock(workspaceId: WorkspaceId, scope: CoroutineScope): TeamLockReason? {
        if (accountIdentityConfigured) {
            val serverUrl = controlPlaneUrl()
            try {
                teamLifecycleOwner(scope, serverUrl).reconcileBeforeOpen(workspaceId)
                activatePendingTeamWorkspaces(scope, serverUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.warn("team_lock_recheck_failed", "cause" to (e::class.simpleName ?: "unknown"))
            }
        }
        return teamLockReason(workspaceId)
    }

    // False without a global handle, where workspaceKind would throw.
    internal fun isPersonalWorkspace(workspaceId: WorkspaceId): Boolean =
        globalHandle != null && workspaceKind(workspaceId) == "PERSONAL"

    // Reads the registry type and accepts only the known workspace kinds.
    internal fun workspaceKind(workspaceId: WorkspaceId): String {
        // Queries the registry on every call. Throws without a global handle, when the row is
        // missing, or when the type is anything other than PERSONAL or TEAM.
        val row = requireNotNull(
            requireGlobal().database.workspaceQueries.selectWorkspaceById(workspaceId.value).executeAsOneOrNull()
        ) { "Workspace registry row missing" }
        val raw = row.type
        require(raw == "PERSONAL" || raw == "TEAM") { "Workspace registry type is invalid" }
        return raw
    }

    // Built under lifecycleLock. Writes are recorded as sync mutations in the global database
    // through the shared mutation gate.
    fun brainRepository(workspaceId: WorkspaceId): BrainRepository {
        val repository = synchronized(lifecycleLock) { brainRepositoriesByWorkspace.getOrPut(workspaceId) {
            val workspaceDb = workspaceHandle(workspaceId)
            SqlDelightBrainRepository(
                database = workspaceDb.database,
                workspaceId = workspaceId,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
                writeLock = workspaceDb.writeLock,
                syncRecorder = SqlDelightSyncMutationRecorder(
                    globalDatabase = requireGlobal().database,
                    workspaceDatabase = workspaceDb.database,
                    workspaceId = workspaceId,
                    clock = clock,
                    mutationGate = mutationGate,
                ),
            )
        } }
        // Recency is updated on every lookup, cached or new; touch may evict other workspaces but
        // never this one.
        touch(workspaceId)
        return repository
    }

    // Built inside lifecycleLock. The nested brainRepository and documentComponents calls re-enter
    // the same lock and may themselves build and touch graphs.
    internal fun chatComponents(workspaceId: WorkspaceId): ChatComponents {
        val components = synchronized(lifecycleLock) { chatComponentsByWorkspace.getOrPut(workspaceId) {
            // Arguments are passed by position, so their order has to match buildChatComponents.
            // Help notes, labels and help-docs search are lambdas read when used.
            buildChatComponents(
                workspaceHandle(workspaceId),
                requireGlobal(),
                workspaceId.value,
                brainRepository(workspaceId),
                documentComponents(workspaceId).searchService,
                agentEdge(workspaceId),
                appConfig.agent,
                clock,
                ioDispatcher,
                logger,
                currentPrincipal,
                mutationGate,
                dordatroAiUsage,
                aiConfiguration,
                piiEgress(workspaceId),
                documentComponents(workspaceId),
                appConfig.agent.scope,
                appConfig.agent.concurrency,
                // The local provider is only handed over when local LLM support is present.
                workspaceAiProvider(workspaceId).takeIf { localLlmComponents() != null },
                { helpNotes.current },
                chatAutoPinMarks,
                { binding -> labelsAllowed(workspaceId, binding) },
                appConfig.temporal,
                { helpDocsSearch(workspaceId) },
                appConfig.helpDocs,
                SettingsRememberedPromptChoices(settingsStore),
            )
        } }
        // touch comes after the lock is released, and it takes the lock again.
        touch(workspaceId)
        return components
    }

    // "on" and "off" force the answer. Any other value needs the managed route, rich presentation
    // and every device keeping labels.
    private fun labelsAllowed(workspaceId: WorkspaceId, binding: ModelBinding): Boolean =
        when (appConfig.answerTables.aiBlocks) {
            "on" -> true
            "off" -> false
            else -> binding.route == AiRoute.DORDATRO_AI &&
                binding.capabilities.richPresentation &&
                everyDeviceKeepsLabels(workspaceId)
        }

    // Personal without sync enabled gives true. Personal with sync needs live sync components
    // whose peers all keep labels; otherwise false. Team without live components gives false.
    private fun everyDeviceKeepsLabels(workspaceId: WorkspaceId): Boolean =
        if (workspaceKind(workspaceId) == "PERSONAL") {
            // Without sync enabled there are no other devices to consider.
            val mode = SqlDelightSyncProfileRepository(
                database = requireGlobal().database, clock = clock, workspaceId = workspaceId,
            ).currentMode()
            // Read from the global sync profile on each call.
            if (mode != SyncMode.ENABLED) true
            else syncComponentsByWorkspace[workspaceId]?.peerDirectory?.allDevicesKeepLabels == true
        } else {
            teamSyncComponentsByWorkspace[workspaceId]?.peerDirectory?.allDevicesKeepLabels == true
        }

    /** Builds the PII egress for the workspace, with the egress policy of its workspace kind. */
    private fun piiEgress(workspaceId: WorkspaceId): PiiEgress {
        // The transformer and availability use this workspace's current document graph and PII
        // state.
        val documents = documentComponents(workspaceId)
        // A null PII state from the loader is treated as PENDING.
        return PiiEgress(
            policy = egressPolicy(workspaceId),
            transformer = PiiEgressTransformer(documents.unitRepository, documents.pii.spans, documents.pii.dictionary, documents.pii.stack, appConfig.knowledge.pii.splitPersonNames),
            computeDispatcher = Dispatchers.Default,
            versionState = { DocumentPiiStateLoader(documents)(it) ?: PiiState.PENDING },
            modelAvailableNow = { documents.pii.modelAvailable },
        )
    }

    // Personal policy reads settings. Team policy fetches the org policy lazily with a control
    // token.
    private fun egressPolicy(workspaceId: WorkspaceId): EgressPolicy = if (workspaceKind(workspaceId) == "TEAM") {
        TeamEgressPolicy({
            // Evaluated only when the policy is consulted; it throws if the team components are no
            // longer live at that moment.
            val team = teamSyncComponentsByWorkspace[workspaceId] ?: error("team graph not live")
            team.aiGateway.policy(team.controlSession.controlToken(team.binding))
        }, clock)
    } else {
        PersonalEgressPolicy(settingsStore)
    }

    /** Opens the given URL in the system browser. */
    fun openExternal(url: String) = systemBrowser.open(url)

    /** Builds the Brain deletion use case over the workspace's Brain repository and document graph. */
    internal fun deleteBrainUseCase(workspaceId: WorkspaceId): DeleteBrainUseCase {
        // The Brain repository and document graph are looked up now, so the use case holds this
        // snapshot of the graph.
        val documents = documentComponents(workspaceId)
        return DeleteBrainUseCase(
            brains = brainRepository(workspaceId),
            documents = documents.repository,
            fileStore = documents.fileStore,
            ioDispatcher = ioDispatcher,
            logger = logger,
            clock = clock,
        )
    }

    /** A Brain deleter that runs deletions for the workspace in the given scope. */
    internal fun brainDeleter(workspaceId: WorkspaceId, scope: CoroutineScope): BrainDeleter =
        WorkspaceBrainDeleter(this, workspaceId, scope)

    /** The import from the legacy app, over the workspace's Brain repository and document import. */
    internal fun importFromClassic(workspaceId: WorkspaceId): ImportFromClassicUseCase = ImportFromClassicUseCase(
        brains = brainRepository(workspaceId),
        importDocuments = documentComponents(workspaceId).useCases.importDocuments,
        activity = importActivity,
        logger = logger,
    )

    /** The workspace's document graph, built lazily and cached per workspace. Recently touched graphs stay resident; older inactive graphs are closed and rebuilt on their next use. */
    internal fun documentComponents(workspaceId: WorkspaceId): DocumentComponents {
        // Built inside lifecycleLock. If workspaceHandle throws for a locked team workspace,
        // nothing is cached. The shared embedding model and any published asset store are passed
        // in.
        val components = synchronized(lifecycleLock) { documentComponentsByWorkspace.getOrPut(workspaceId) {
            val database = workspaceHandle(workspaceId)
            buildDocumentComponents(
                database, requireGlobal(), workspaceId.value, clock, ioDispatcher, logger, mutationGate,
                appConfig.knowledge, appConfig.ingestion, embeddingModel(), assetComponents()?.store?.published,
                importActivity,
                appConfig.temporal, appConfig.agent.speed.detectorWindowCache,
            )
        } }
        touch(workspaceId)
        return components
    }

    /** Warms or reuses a single workspace's graphs on the IO dispatcher. */
    suspend fun warmWorkspace(workspaceId: WorkspaceId) {
        // Without the global database or the manager, the workspace is only marked active and no
        // graphs are built.
        val global = globalHandle
        val manager = workspaceManager
        if (global == null || manager == null) {
            markActiveWorkspace(workspaceId)
            return
        }
        if (workspaceKind(workspaceId) == "TEAM") {
            // A team workspace needs the lifecycle owner already built, by watchAccountSession,
            // team setup or recheckTeamLock; otherwise this throws.
            val lifecycle = requireNotNull(teamLifecycleOwner) { "Team lifecycle owner is not initialized" }
            val access = lifecycle.reconcileBeforeOpen(workspaceId)
            // Allowed outcomes are Active, a billing-suspended lock, or Offline with a last
            // verified access that permits opening. Any other outcome throws.
            require(
                access is TeamCleanupOutcome.Active ||
                    access == TeamCleanupOutcome.Locked(TeamLifecycleAccess.BILLING_SUSPENDED) ||
                    (access is TeamCleanupOutcome.Offline && access.lastVerifiedAccess.permitsDatabaseOpen),
            ) { "Team Workspace is locked" }
        }
        // Marking active before building keeps this workspace out of the evictions that the builds
        // below may trigger.
        withContext(ioDispatcher) {
            markActiveWorkspace(workspaceId)
            documentComponents(workspaceId)
            chatComponents(workspaceId)
            brainRepository(workspaceId)
        }
    }

    // Returns the result of add, which is true because the id was just removed. Unlike touch, this
    // never evicts.
    fun markActiveWorkspace(workspaceId: WorkspaceId): Boolean = synchronized(lifecycleLock) {
        activeWorkspaceId = workspaceId
        residentOrder.remove(workspaceId)
        residentOrder.add(workspaceId)
    }

    // Moves the id to the most recent end of the order, then evicts older graphs while the order
    // is over the cap.
    private fun touch(workspaceId: WorkspaceId) = synchronized(lifecycleLock) {
        residentOrder.remove(workspaceId)
        residentOrder.add(workspaceId)
        evictInactiveOverCap(workspaceId)
    }

    // Example with cap 3: order [A,B,C,D], D touched, C active, A unpinned and not syncing. A is
    // evicted and [B,C,D] remains.
    private fun evictInactiveOverCap(touched: WorkspaceId) {
        val cap = MAX_RESIDENT_WORKSPACES
        if (residentOrder.size <= cap) return
        // Iterates over a copy so ids can be removed from residentOrder during the loop.
        for (id in residentOrder.toList()) {
            if (residentOrder.size <= cap) break
            if (id == touched || mustStayResident(id)) continue
            residentOrder.remove(id)
            evictWorkspaceGraphs(id)
        }
        // Workspaces that must stay resident (active, syncing or pinned) are never evicted,
        // so the cache may stay over the cap.
        if (residentOrder.size > cap) logger.info("workspace_graph_cache_over_cap", "resident" to residentOrder.size, "cap" to cap)
    }

    // Active, personal or team sync, or a pin keeps a workspace resident.
    private fun mustStayResident(id: WorkspaceId): Boolean =
        activeWorkspaceId == id ||
            syncComponentsByWorkspace.containsKey(id) ||
            teamSyncComponentsByWorkspace.containsKey(id) ||
            residencyPins.containsKey(id)

    // Chat is closed before the document graph it was built over. The Brain repository is dropped
    // without closing, then the workspace database is closed, all under lifecycleLock.
    internal fun evictWorkspaceGraphs(id: WorkspaceId) {
        synchronized(lifecycleLock) {
            chatComponentsByWorkspace.remove(id)?.close()
            documentComponentsByWorkspace.remove(id)?.close()
            brainRepositoriesByWorkspace.remove(id)
            workspaceManager?.closeWorkspace(id)
        }
        logger.info("workspace_graph_evicted", "workspaceId" to id.value)
    }

    /**
     * Lazily builds and caches a [SyncComponents] bundle for a Personal Workspace.
     * Team Workspaces must use [teamSyncComponents] instead.
     */
    internal fun syncComponents(workspaceId: WorkspaceId, scope: CoroutineScope, serverUrl: String): SyncComponents =
        syncComponentsByWorkspace.getOrPut(workspaceId) {
            // Throws for a TEAM workspace. Sync runs on syncDispatcher, and deviceAccess may be
            // null when there is no global handle.
            require(workspaceKind(workspaceId) == "PERSONAL") {
                "Team Workspace requires teamSyncComponents and a live WorkOS identity session"
            }
            val handle = workspaceHandle(workspaceId)
            val global = requireGlobal()
            // Opening the workspace database and document graph here can throw for a locked
            // workspace; in that case nothing is cached.
            val docComponents = documentComponents(workspaceId)
            buildSyncComponents(
                workspaceHandle = handle,
                globalHandle = global,
                workspaceId = workspaceId,
                documents = docComponents,
                secretStore = secretStore,
                serverUrl = serverUrl,
                scope = scope,
                clock = clock,
                ioDispatcher = syncDispatcher,
                logger = logger,
                mutationGate = mutationGate,
                remoteDocumentActivity = remoteDocumentActivity,
                deviceAccess = personalDeviceAccess(workspaceId, serverUrl),
            )
        }

    /**
     * Lazily builds and caches a [TeamSyncComponents] bundle for a Team Workspace, bound
     * to the signed-in identity session and its recorded org/SyncSpace.
     */
    internal fun teamSyncComponents(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
        serverUrl: String,
        identitySession: IdentitySessionProvider,
    ): TeamSyncComponents =
        teamSyncComponentsByWorkspace.getOrPut(workspaceId) {
            // Requires a stored team profile with a SyncSpace id; the session binding is taken
            // from that profile.
            require(workspaceKind(workspaceId) == "TEAM") { "Personal Workspace cannot build Team sync" }
            val profile = GlobalTeamProfileStore(requireGlobal().database, clock, requireGlobal().writeLock)
                .find(workspaceId)
                ?: throw IllegalArgumentException("Team profile missing")
            val syncSpaceId = profile.syncSpaceId
                ?: throw IllegalArgumentException("Team SyncSpace binding missing")
            // The document ports get a team redaction service built from the current PII stack.
            buildTeamSyncComponents(
                workspaceHandle = workspaceHandle(workspaceId),
                globalHandle = requireGlobal(),
                workspaceId = workspaceId,
                documents = documentComponents(workspaceId).teamSyncPorts(teamRedactionService(workspaceId)),
                secretStore = secretStore,
                serverUrl = serverUrl,
                scope = scope,
                clock = clock,
                ioDispatcher = syncDispatcher,
                logger = logger,
                identitySession = identitySession,
                binding = TeamSessionBinding(
                    organizationId = profile.organizationId,
                    syncSpaceId = syncSpaceId,
                    principalId = profile.principalId,
                ),
                mutationGate = mutationGate,
                machineFingerprint = machineFingerprint,
            remoteDocumentActivity = remoteDocumentActivity,
            // Brains still showing the encrypted placeholder name resolve to no name.
            localBrainName = { brainId -> brainRepository(workspaceId).getBrain(brainId)?.name?.takeUnless { it == "Encrypted Brain" } },
            rememberPolicyMode = { mode ->
                settingsStore.update { settings ->
                    settings.copy(teamAiPolicyModes = settings.teamAiPolicyModes + (workspaceId.value to mode.name))
                }
            },
            stopRunningAnswer = { runLifecycle.beforeTransition(workspaceId, LifecycleCancelReason.BRAIN_ACCESS_REVOKED) },
            )
        }

    // Runs on ioDispatcher and may build team components; null when none can be obtained.
    suspend fun teamBrainRole(workspaceId: WorkspaceId, brainId: BrainId, scope: CoroutineScope): TeamBrainRole? =
        withContext(ioDispatcher) {
            teamComponentsForAdmin(workspaceId, scope)?.brainRole(brainId)
        }

    // No components answers false, as if the key were not changing.
    suspend fun teamBrainKeyChanging(workspaceId: WorkspaceId, brainId: BrainId, scope: CoroutineScope): Boolean =
        withContext(ioDispatcher) {
            teamComponentsForAdmin(workspaceId, scope)?.brainKeyChanging(brainId) == true
        }

    fun restoreAccountIdentitySession() {
        // Does nothing when sign-in is not configured.
        accountIdentitySession?.restore()
    }

    // Null when sign-in is not configured.
    val accountIdentityState: StateFlow<AuthSessionState>?
        get() = accountIdentitySession?.state

    // Volatile because the UI sets it and a sign-in coroutine reads it after success.
    @Volatile
    private var windowForeground: WindowForeground = WindowForeground.None

    /** Hands over the window that sign-in brings to the front; [WindowForeground.None] clears it. */
    fun setWindowForeground(foreground: WindowForeground) {
        // Passing WindowForeground.None makes a later sign-in skip bringing a window forward.
        windowForeground = foreground
    }

    // True only when create found the team auth config and built an identity session.
    val accountIdentityConfigured: Boolean get() = accountIdentitySession != null
    val accountIdentity: StateFlow<AccountIdentity?>? get() = accountIdentitySession?.identity
    // Throws when sign-in is not configured. On success the catalog cache is cleared and the
    // window brought forward, and telemetry is recorded in every case.
    suspend fun signInAccount(): AuthSessionState {
        val identity = requireNotNull(accountIdentitySession) { "Dordatro account sign-in is not configured" }
        val startedAt = clock.millis()
        // Stays REJECTED for failures other than AuthException and for AuthException codes other
        // than cancel and timeout.
        var outcome = UsageEvent.SignInOutcome.REJECTED
        try {
            val result = identity.signIn(null)
            outcome = UsageEvent.SignInOutcome.DONE
            catalogCache.clear()
            windowForeground.bringToFront()
            return result
        } catch (e: com.dordatro.desktop.core.auth.AuthException) {
            outcome =
                when (e.code) {
                    com.dordatro.desktop.core.auth.AuthErrorCode.USER_CANCELLED ->
                        UsageEvent.SignInOutcome.CANCELLED
                    com.dordatro.desktop.core.auth.AuthErrorCode.TIMED_OUT ->
                        UsageEvent.SignInOutcome.TIMED_OUT
                    else -> UsageEvent.SignInOutcome.REJECTED
                }
            throw e
        } finally {
            // Aggregate timing only and low-cardinality outcome fields; no URL, credential or user identifier.
            val elapsedSeconds = ((clock.millis() - startedAt) / MILLIS_PER_SECOND)
            usage.track(
                UsageEvent.SignInFinished(
                    outcome = outcome,
                    seconds = elapsedSeconds,
                    method = identity.lastSignInMethod?.name,
                ),
            )
        }
    }

    /** Cancels an in-flight sign-in. */
    fun cancelSignInAccount() {
        // Does nothing when sign-in is not configured.
        accountIdentitySession?.cancelSignIn()
    }

    // Throws when sign-in is not configured.
    suspend fun signOutAccount(scope: CoroutineScope, serverUrl: String?): SignOutResult {
        val identity = requireNotNull(accountIdentitySession) { "Dordatro account sign-in is not configured" }
        // Running answers in every workspace with a chat graph are cancelled before the session
        // ends.
        chatComponentsByWorkspace.keys.toList().forEach { workspaceId ->
            runLifecycle.beforeTransition(workspaceId, LifecycleCancelReason.SIGN_OUT)
        }
        // The pending owner setup is discarded first, while the session is still signed in.
        discardTeamSetup()
        val result = identity.signOut()
        // After sign-out, cached account state, eligibility, catalogs, personal device tokens and
        // team control sessions are all cleared.
        personalAccount.clear()
        routeEligibility.discard()
        catalogCache.clear()
        invalidatePersonalDeviceTokens()
        teamSyncComponentsByWorkspace.values.forEach { it.controlSession.invalidate() }
        val server = serverUrl
        val database = globalHandle
        val workspaces = workspaceManager
        // Without a server URL or the databases there is nothing to reconcile, so sign-out
        // completes here.
        if (server.isNullOrBlank() || database == null || workspaces == null) {
            logger.info("account_signed_out")
            return result
        }
        // Team lifecycle and sync are reconciled separately, so a failure in one does not skip the
        // other.
        runCatching { teamLifecycleOwner(scope, server).reconcileKnown() }
            .onFailure { logger.warn("team_sign_out_reconcile_failed") }
        runCatching { workspaceSyncManager(scope, server).reconcile() }
            .onFailure { logger.warn("team_sign_out_sync_reconcile_failed") }
        logger.info("account_signed_out")
        return result
    }

    /** Owner setup flow, created once under the instance lock by [teamSetupFlow]. */
    @Volatile
    private var teamSetupFlow: TeamSetupFlow? = null

    /**
     * Builds the member join operations, or reports that no Dordatro account
     * sign-in is configured.
     */
    internal suspend fun teamJoinSetup(scope: CoroutineScope): TeamJoinSetup {
        // A missing identity session, team client, global database or workspace manager all report
        // IdentityNotConfigured.
        val runtime = teamRuntimeHandles() ?: return TeamJoinSetup.IdentityNotConfigured
        val serverUrl = controlPlaneUrl()
        return TeamJoinSetup.Ready(joinOperations(scope, serverUrl, runtime))
    }

    private fun joinOperations(
        scope: CoroutineScope,
        serverUrl: String,
        runtime: TeamRuntimeHandles,
    ): TeamJoinOperations {
        val identity = runtime.identity
        val client = runtime.client
        val global = runtime.global
        val manager = runtime.manager
        // The lifecycle owner is built, or reused, and its monitoring started before the join flow
        // exists.
        val lifecycle = teamLifecycleOwner(scope, serverUrl)
        lifecycle.startMonitoring(scope)
        val profiles = GlobalTeamProfileStore(
            database = global.database,
            clock = clock,
            writeLock = global.writeLock,
        )
        // One device identity store is shared by the join flow, the device
        // registrar and the SAS approval flow.
        val deviceStore = DeviceIdentityStore(
            secretStore = secretStore,
            records = SqlDelightDeviceIdentityRecords(global.database, clock),
            machineFingerprint = machineFingerprint,
            logger = logger,
        )
        // Discovery, device registration, workspace registration and the lifecycle endpoint all
        // target the same server URL over the team auth client.
        val flow = TeamMemberJoinFlow(
            identitySession = identity,
            discovery = KtorTeamMembershipDiscoveryEndpoint(
                httpClient = client,
                baseUrl = serverUrl,
                logger = logger,
            ),
            deviceRegistrar = TeamDeviceRegistrar(
                identitySession = identity,
                identityStore = deviceStore,
                endpoint = KtorTeamDeviceRegistrationEndpoint(
                    httpClient = client,
                    baseUrl = serverUrl,
                    logger = logger,
                ),
                clock = clock,
                logger = logger,
            ),
            workspaceRegistrar = TeamWorkspaceRegistrar(
                globalHandle = global,
                profiles = profiles,
                workspaceDatabases = manager,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
            ),
            lifecycle = KtorTeamWorkspaceLifecycleEndpoint(
                httpClient = client,
                baseUrl = serverUrl,
                logger = logger,
            ),
            IdentityDeviceIdProvider(deviceStore)::invoke,
            logger = logger,
        )
        // The SAS flow gets its own control session over the shared device store.
        val sas = TeamDeviceSasFlow(
            identitySession = identity,
            identityStore = deviceStore,
            controlSession = DefaultTeamControlSession(
                identitySession = identity,
                identityStore = deviceStore,
                endpoint = KtorTeamSessionEndpoint(client, serverUrl, clock, logger),
                clock = clock,
                logger = logger,
            ),
            endpoint = KtorTeamDeviceApprovalEndpoint(client, serverUrl, logger),
            logger = logger,
        )
        // The composition also receives the published sign-in URL flow, so the UI can show the URL
        // the browser was sent to.
        return TeamJoinComposition(
            this,
            scope,
            serverUrl,
            identity,
            teamSignInUrl,
            flow,
            sas,
            profiles,
            logger,
        )
    }

    /**
     * Builds the owner setup operations, or reports that no Dordatro account
     * sign-in is configured.
     */
    internal suspend fun teamOwnerSetupSetup(scope: CoroutineScope): TeamOwnerSetupSetup {
        // Same runtime requirements as teamJoinSetup.
        val runtime = teamRuntimeHandles() ?: return TeamOwnerSetupSetup.IdentityNotConfigured
        val serverUrl = controlPlaneUrl()
        return TeamOwnerSetupSetup.Ready(ownerSetupOperations(scope, serverUrl, runtime))
    }

    /** Discards the pending team setup flow, if one was created. */
    public suspend fun discardTeamSetup() {
        // Does nothing when no setup flow has been built.
        teamSetupFlow?.discard()
    }

    private fun ownerSetupOperations(
        scope: CoroutineScope,
        serverUrl: String,
        runtime: TeamRuntimeHandles,
    ): TeamOwnerSetupOperations {
        // Lifecycle monitoring starts before the owner setup operations are returned.
        teamLifecycleOwner(scope, serverUrl).startMonitoring(scope)
        val discovery = TeamOwnerSetupDiscovery(
            identitySession = runtime.identity,
            discovery = KtorTeamMembershipDiscoveryEndpoint(
                httpClient = runtime.client,
                baseUrl = serverUrl,
                logger = logger,
            ),
            logger = logger,
        )
        // The setup flow is created only when flowFor is first called, with the provider
        // environment the UI passes.
        return TeamOwnerSetupComposition(
            serverUrl = serverUrl,
            identity = runtime.identity,
            signInUrl = teamSignInUrl,
            discovery = discovery,
            flowFor = { providerEnvironment ->
                teamSetupFlow(
                    handles = runtime,
                    serverUrl = serverUrl,
                    providerEnvironment = providerEnvironment,
                )
            },
            activateWorkspace = { workspaceId -> activateTeamWorkspace(workspaceId, scope, serverUrl) },
            discardProgress = DiscardTeamSetupRef(this)::invoke,
            browser = systemBrowser,
            logger = logger,
        )
    }

    // Synchronized on this instance, the same monitor as managedRunBinder. Later calls return the
    // first flow whatever serverUrl or providerEnvironment they pass.
    private fun teamSetupFlow(
        handles: TeamRuntimeHandles,
        serverUrl: String,
        providerEnvironment: String,
    ): TeamSetupFlow = synchronized(this) {
        teamSetupFlow ?: buildTeamSetupFlow(handles, serverUrl, providerEnvironment).also {
            teamSetupFlow = it
        }
    }

    private fun buildTeamSetupFlow(
        handles: TeamRuntimeHandles,
        serverUrl: String,
        providerEnvironment: String,
    ): TeamSetupFlow {
        // A new device store and profile store for this flow, over the global database from the
        // runtime handles.
        val deviceStore = DeviceIdentityStore(
            secretStore = secretStore,
            records = SqlDelightDeviceIdentityRecords(handles.global.database, clock),
            machineFingerprint = machineFingerprint,
            logger = logger,
        )
        val profiles = GlobalTeamProfileStore(
            database = handles.global.database,
            clock = clock,
            writeLock = handles.global.writeLock,
        )
        return TeamSetupFlow(
            identitySession = handles.identity,
            identityStore = deviceStore,
            deviceRegistrar = TeamDeviceRegistrar(
                identitySession = handles.identity,
                identityStore = deviceStore,
                endpoint = KtorTeamDeviceRegistrationEndpoint(
                    httpClient = handles.client,
                    baseUrl = serverUrl,
                    logger = logger,
                ),
                clock = clock,
                logger = logger,
            ),
            bootstrapEndpoint = KtorTeamBootstrapEndpoint(handles.client, serverUrl, clock, logger),
            recoveryEndpoint = KtorTeamRecoverySetupEndpoint(handles.client, serverUrl, logger),
            workspaceRegistrar = TeamWorkspaceRegistrar(
                globalHandle = handles.global,
                profiles = profiles,
                workspaceDatabases = handles.manager,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
            ),
            recoveryCodec = OrgRecoveryPackageCodec(),
            recoveryKeys = OrgRecoveryKeyStore(secretStore),
            providerEnvironment = providerEnvironment,
            clock = clock,
            logger = logger,
        )
    }

    // Each elvis return exits the function, so any missing handle yields null before the holder is
    // constructed.
    private fun teamRuntimeHandles(): TeamRuntimeHandles? = TeamRuntimeHandles(
        identity = accountIdentitySession ?: return null,
        client = ownedTeamAuthHttpClient ?: return null,
        global = globalHandle ?: return null,
        manager = workspaceManager ?: return null,
    )

    /**
     * Activates an already-created team workspace. Requires a configured
     * Dordatro account sign-in.
     */
    internal suspend fun activateTeamWorkspace(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
        serverUrl: String,
    ): TeamActivationResult {
        // Throws when sign-in is not configured.
        val identity = requireNotNull(accountIdentitySession) {
            "Dordatro account sign-in is not configured"
        }
        // Reuses the live team components or builds them, which requires the team profile and
        // SyncSpace binding.
        val latestSync = teamSyncComponents(
            workspaceId = workspaceId,
            scope = scope,
            serverUrl = serverUrl,
            identitySession = identity,
        )
        // The activator decides the step order; the steps work on these components.
        val steps = ActivateTeamWorkspaceSteps(latestSync, workspaceId, this, scope, serverUrl)
        return TeamWorkspaceActivator(
            steps = steps,
            logger = logger,
        ).activate()
    }

    /**
     * Starts the automatic trial when an account session already exists and
     * follows the account session for changes.
     */
    public fun watchAccountSession(scope: CoroutineScope, serverUrl: String) {
        // Does nothing without a configured identity session.
        val identity = accountIdentitySession ?: return
        // The auto-trial runs immediately only when a session already exists; later sign-ins are
        // handled by WatchAccountSessionAction.
        if (personalAccount.hasSession()) scope.launch { autoStartTrialIfEligible() }
        // Each later sign-in refreshes the account; each sign-in and sign-out reconciles sync.
        scope.launch { WatchAccountSessionAction(identity, this@AppDependencies, scope, serverUrl)(this) }
        // Each emitted identity state builds the lifecycle owner if needed and calls
        // startMonitoring again.
        scope.launch {
            identity.state.collect {
                teamLifecycleOwner(scope, serverUrl).startMonitoring(scope)
            }
        }
    }

    // --- Operational alerts (lost Brains) ---
    private val mutableLostBrains = MutableStateFlow<List<RetiredTeamBrain>>(emptyList())
    // Retired Brains reported by reconcileTeamBrains, until dismissLostBrain removes them.
    val lostBrains: StateFlow<List<RetiredTeamBrain>> = mutableLostBrains

    /**
     * Activates every team workspace that is active but not yet effective. A failure is
     * logged per workspace and does not stop the remaining activations.
     */
    suspend fun activatePendingTeamWorkspaces(scope: CoroutineScope, serverUrl: String) {
        // Without the global database or identity configuration there is nothing to activate.
        val handle = globalHandle ?: return
        if (accountIdentitySession == null) return
        // Candidates are ACTIVE on the server but not yet EFFECTIVE locally.
        val candidates = GlobalTeamProfileStore(handle.database, clock, handle.writeLock)
            .all()
            .filter {
                it.workspaceState == TeamWorkspaceState.ACTIVE &&
                    it.effectiveState != EffectiveTeamState.EFFECTIVE
            }
        // Cancellation stops the loop; any other failure is logged by workspace id and the loop
        // moves on to the next workspace.
        candidates.forEach { record ->
            try {
                activateTeamWorkspace(record.workspaceId, scope, serverUrl)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logger.warn("team_activation_failed", "workspaceId" to record.workspaceId.value)
            }
        }
    }

    // Live components are returned first. Otherwise a TEAM workspace with identity configured gets
    // new components, and any failure while building them is logged and turned into null.
    internal suspend fun teamComponentsForAdmin(workspaceId: WorkspaceId, scope: CoroutineScope): TeamSyncComponents? {
        teamSyncComponentsByWorkspace[workspaceId]?.let { return it }
        if (globalHandle == null || workspaceManager == null) return null
        return try {
            // A return inside the try exits the function; a non-team workspace gets null.
            if (workspaceKind(workspaceId) != "TEAM") return null
            val serverUrl = controlPlaneUrl()
            val identity = accountIdentitySession ?: return null
            teamSyncComponents(workspaceId, scope, serverUrl, identity)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            logger.warn("team_admin_surface_unavailable", "workspaceId" to workspaceId.value)
            null
        }
    }

    // An override replaces the real context entirely.
    internal suspend fun teamAdminContext(workspaceId: WorkspaceId, scope: CoroutineScope): TeamAdminContext? {
        teamAdminContextOverride?.let { return it(workspaceId, scope) }
        val components = teamComponentsForAdmin(workspaceId, scope) ?: return null
        // The admin services come from the team components. The recovery file dialog runs on
        // Dispatchers.IO, and the lifecycle record lookup throws when the record is missing.
        return TeamAdminContext(
            binding = components.admin.binding,
            controlSession = components.admin.controlSession,
            adminEndpoint = components.admin.adminEndpoint,
            membersRepository = components.admin.membersRepository,
            invitationsRepository = components.admin.invitationsRepository,
            deviceAdministration = components.admin.deviceAdministration,
            brainAdministration = components.admin.brainAdministration,
            recoveryManager = components.admin.recoveryManager,
            recoveryAdministration = components.admin.recoveryAdministration,
            aiGateway = components.aiGateway,
            aiEndpoint = components.aiEndpoint,
            recoveryFiles = NativeTeamRecoveryPackageFiles(
                dialog = AwtTeamRecoveryPackageDialog(
                    importTitle = "Select Encrypted Dordatro Recovery Package",
                    exportTitle = "Save Encrypted Dordatro Recovery Package",
                ),
                Dispatchers.IO,
            ),
            lifecycleRecord = { checkNotNull(teamLifecycleRecord(workspaceId)) { "Team lifecycle record missing" } },
            clockMillis = clock::millis,
            reconcileBrains = {
                reconcileTeamBrains(workspaceId, scope)
            },
        )
    }

    /**
     * Creates a [TeamBrainMaterializer] for a team workspace and runs one reconciliation
     * pass. Retired Brains are added to [lostBrains]; when no team components are
     * available it returns `null`.
     */
    internal suspend fun reconcileTeamBrains(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
    ): TeamBrainMaterializationSummary? {
        // Null without team components. The materialization steps use the placeholder name for
        // Brains that have no readable name yet.
        val components = teamComponentsForAdmin(workspaceId, scope) ?: return null
        val steps = components.brainMaterializationSteps(
            workspaceId,
            brainRepository(workspaceId),
            "Encrypted Brain",
            clock,
        )
        val materializer = TeamBrainMaterializer(
            steps = steps,
            logger = logger,
        )
        val summary = materializer.reconcile()
        if (summary.retired.isNotEmpty()) {
            // Retired Brains from this pass are appended to the alerts.
            mutableLostBrains.value = mutableLostBrains.value + summary.retired
        }
        // A follow-up sync starts only when a workspace sync manager already exists; the request
        // runs in the caller's scope.
        if (summary.delivered > 0 || summary.materialized > 0) {
            // Follow-up sync for newly delivered or materialized Brains.
            workspaceSyncManager?.let { manager ->
                scope.launch { TeamBrainSyncRequest(this@AppDependencies, manager, workspaceId)(this) }
            }
        }
        return summary
    }

    /**
     * Operational dismissal of a lost Brain alert.
     * Only dismisses the user-visible notice — it does not repair access, materialize
     * the Brain, or restore a repository.
     */
    fun dismissLostBrain(brainId: BrainId) {
        // Removes every alert entry with this Brain id.
        mutableLostBrains.value = mutableLostBrains.value.filterNot {
            it.brainId == brainId
        }
    }

    internal suspend fun reconcileOpenTeamBrains(scope: CoroutineScope) {
        // Works on a snapshot of the keys. A per-workspace failure is logged by class name and
        // does not stop the others.
        teamSyncComponentsByWorkspace.keys.toList()
            .forEach { id ->
            try {
                reconcileTeamBrains(id, scope)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                logger.warn("team_brain_reconcile_failed", "code" to cause::class.simpleName)
            }
        }
    }

    // The coordinator is resolved per workspace: live team components, else new team components
    // for a TEAM workspace, else personal sync components.
    internal fun workspaceSyncManager(scope: CoroutineScope, serverUrl: String): WorkspaceSyncManager = workspaceSyncManager ?: run {
        val identityRecords = SqlDelightDeviceIdentityRecords(requireGlobal().database, clock)
        val teamProfiles = GlobalTeamProfileStore(requireGlobal().database, clock, requireGlobal().writeLock)
        WorkspaceSyncManager(
            profileDirectory = SqlDelightSyncProfileDirectory(requireGlobal().database),
            coordinatorFor = { workspaceId ->
                val team = teamSyncComponentsByWorkspace[workspaceId]
                team?.coordinator ?: if (workspaceKind(workspaceId) == "TEAM") {
                    // The profile lookup serves only as a check here; a missing profile throws
                    // before any components are built.
                    teamProfiles.find(workspaceId)
                        ?: throw IllegalArgumentException("Team profile missing or corrupt")
                    val provider = requireNotNull(accountIdentitySession) { "Team identity is not configured; Personal auth is never a Team fallback" }
                    teamSyncComponents(workspaceId, scope, serverUrl, provider).coordinator
                } else syncComponents(workspaceId, scope, serverUrl).coordinator
            },
            logger = logger,
            isGloballyActive = { identityRecords.globalState() == DeviceGlobalState.ACTIVE },
            isWorkspaceAllowed = { workspaceId ->
                if (workspaceKind(workspaceId) == "TEAM") {
                    val currentAccess = GlobalTeamLifecycleStore(requireGlobal().database, clock, requireGlobal().writeLock).find(workspaceId)?.access
                    currentAccess?.permitsPull == true &&
                        mutationGate.current(workspaceId).permitsPull &&
                        mutationGate.remoteSyncAllowed(workspaceId)
                } else true
            },
        )
    }.also { workspaceSyncManager = it }

    // Throws when the global database, the identity session, the team auth client or the workspace
    // manager is missing.
    internal fun teamLifecycleOwner(scope: CoroutineScope, serverUrl: String): TeamWorkspaceLifecycleOwner = teamLifecycleOwner ?: run {
        val global = requireGlobal()
        val identity = requireNotNull(accountIdentitySession) { "Acme account sign-in is not configured" }
        val client = requireNotNull(ownedTeamAuthHttpClient) { "Team auth HTTP client is not configured" }
        val profiles = GlobalTeamProfileStore(global.database, clock, global.writeLock)
        val lifecycle = GlobalTeamLifecycleStore(global.database, clock, global.writeLock)
        val identityRecords = SqlDelightDeviceIdentityRecords(global.database, clock)
        val manager = requireNotNull(workspaceManager)
        // The device id supplier throws when no device identity is stored. findControlSession
        // looks up the live control session for a binding.
        TeamWorkspaceLifecycleOwner(
            identity,
            { checkNotNull(DeviceIdLoader(identityRecords)()) { "Team device identity is missing" } },
            KtorTeamWorkspaceLifecycleEndpoint(client, serverUrl, logger),
            ::findControlSession,
            profiles,
            lifecycle,
            mutationGate,
            TeamLifecycleRuntime(manager, this, scope, serverUrl),
            clock,
            logger,
        )
    }.also { teamLifecycleOwner = it }

    // Null without an app data directory; otherwise built once and cached.
    internal fun updateComponents(scope: CoroutineScope, appExit: AppExit) =
        appDataDirectory?.let { root ->
            updateComponents ?: buildUpdateComponents(scope, appConfig.updates, root, settingsStore, appExit, ioDispatcher, logger).also { updateComponents = it }
        }

    // Per-workspace bundles and clients are closed before the document graphs, and the workspace
    // databases and the global database close last, after every component built over them.
    override fun close() {
        localLlmComponents?.close(); localLlmComponents = null
        autoSyncComponents?.close(); autoSyncComponents = null
        updateComponents?.close(); updateComponents = null
        assetComponents?.close(); assetComponents = null
        syncComponentsByWorkspace.values.forEach(SyncComponents::close); syncComponentsByWorkspace.clear()
        teamSyncComponentsByWorkspace.values.forEach(TeamSyncComponents::close); teamSyncComponentsByWorkspace.clear()
        ownedTeamAuthHttpClient?.close()
        workspaceSyncManager = null; teamLifecycleOwner?.close(); teamLifecycleOwner = null; chatComponentsByWorkspace.values.forEach(ChatComponents::close); chatComponentsByWorkspace.clear(); personalDeviceAccessByWorkspace.clear()
        // The scope is cancelled only if it was created, so shutdown does not create it.
        if (usageScopeStarted) usageScope.cancel()
        httpClient?.close(); httpClient = null
        documentComponentsByWorkspace.values.forEach(DocumentComponents::close); documentComponentsByWorkspace.clear(); sharedEmbeddingModel?.close(); sharedEmbeddingModel = null
        brainRepositoriesByWorkspace.clear()
        workspaceManager?.closeAll(); globalHandle?.close()
    }
    

    /**
     * Resolve the control session of the team sync components wired for [binding].
     * Throws when no such components or no control session exist.
     */
    private fun findControlSession(binding: TeamSessionBinding): TeamControlSession {
        // Takes the first live team components whose binding equals the one given; none, or no
        // control session, throws.
        val components = teamSyncComponentsByWorkspace.values.firstOrNull { it.binding == binding }
        return components?.controlSession ?: error("Team control session unavailable for leave")
    }

    /**
     * Holder for the team runtime handles: identity session, HTTP client,
     * global database handle and workspace database manager.
     */
    internal data class TeamRuntimeHandles(
        val identity: IdentitySessionProvider,
        val client: HttpClient,
        val global: GlobalDatabaseHandle,
        val manager: WorkspaceDatabaseManager,
    )

    // File names are resolved under the data directory by create.
    companion object {
        /**
         * Capacity of fixedToolTextDetections.
         */
        private const val FIXED_TOOL_TEXT_ENTRIES: Int = 512

        // Query text used to warm up search.
        private const val SEARCH_WARM_TEXT: String = "warm"

        const val GLOBAL_DATABASE_FILE_NAME: String = "global.sqlite"

        const val WORKSPACES_DIRECTORY_NAME: String = "workspaces"

        const val SETTINGS_FILE_NAME: String = "settings.json"

        /**
         * Read by syncDispatcher.
         */
        const val SYNC_DISPATCHER_PARALLELISM: Int = 4

        private const val MILLIS_PER_SECOND: Long = 1_000L

        /**
         * evictInactiveOverCap evicts down to this count, but workspaces that must stay resident
         * can keep the cache above it.
         */
        const val MAX_RESIDENT_WORKSPACES: Int = 3

        // Extra buffer so emitting a lock event does not suspend while the collector is slow.
        private const val LOCKED_EVENT_BUFFER: Int = 8

        /**
         * Opens the encrypted global database with a key provider over the keyring secret store,
         * then builds the workspace repository and manager. Team sign-in is built only when its
         * public config loads, and the app config is read from an optional override file.
         */
        fun create(
            logger: Logger,
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
            usage: UsageReporter = UsageReporter.None,
        ): AppDependencies {
            val clock = Clock.systemUTC()
            val dataDirectory = AppDataDirectory().resolve()
            val secretStore = JavaKeyringSecretStore()
            // Opening the global database is the first disk I/O; a failure here fails the whole
            // composition.
            val global = GlobalDatabaseFactory(
                databasePath = dataDirectory.resolve(GLOBAL_DATABASE_FILE_NAME),
                keyProvider = GlobalDatabaseKeyProvider(secretStore),
                logger = logger,
            ).open()
            val workspaceRepo = SqlDelightWorkspaceRepository(
                database = global.database,
                clock = clock,
                ioDispatcher = ioDispatcher,
                logger = logger,
                writeLock = global.writeLock,
            )
            val workspaceDbManager = WorkspaceDatabaseManager(
                workspacesRoot = dataDirectory.resolve(WORKSPACES_DIRECTORY_NAME),
                secretStore = secretStore,
                clock = clock,
                logger = logger,
            )
            // A missing config is logged, and the app runs without account sign-in or team
            // features.
            val teamAuthConfig = ProductionTeamAuthConfig.load()
            if (teamAuthConfig == null) logger.warn("team_auth_public_config_missing")
            // Only created when the team auth config is present.
            val teamAuthHttpClient = teamAuthConfig?.let { createAIHttpClient() }
            val settingsStore = JsonFileSettingsStore(
                file = dataDirectory.resolve(SETTINGS_FILE_NAME),
                ioDispatcher = ioDispatcher,
                logger = logger,
            )
            // Wraps the desktop browser so the last sign-in URL is published through lastUrl,
            // which is passed on as teamSignInUrl.
            val signInUrlLauncher =
                SignInUrlPublishingLauncher(DesktopSystemBrowserLauncher(logger), logger)
            // Needs both the config and its client; otherwise sign-in stays unconfigured and
            // accountIdentitySession is null.
            val identitySession = if (teamAuthConfig != null && teamAuthHttpClient != null) {
                WorkOsIdentitySession.create(
                    config = teamAuthConfig,
                    httpClient = teamAuthHttpClient,
                    secretStore = secretStore,
                    logger = logger,
                    clock = clock,
                    ioDispatcher = ioDispatcher,
                    browser = signInUrlLauncher,
                    history = SettingsSignInHistory(settingsStore, clock),
                )
            } else {
                null
            }
            // Overrides in the data directory are applied to the loaded configuration.
            val config = JsonAppConfigLoader(
                overrideFile = dataDirectory.resolve("dordatro-config.json"),
                logger = logger,
            ).load()
            return AppDependencies(
                workspaceRepository = workspaceRepo,
                logger = logger,
                clock = clock,
                secretStore = secretStore,
                settingsStore = settingsStore,
                appConfig = config,
                appDataDirectory = dataDirectory,
                globalHandle = global,
                workspaceManager = workspaceDbManager,
                ioDispatcher = ioDispatcher,
                accountIdentitySession = identitySession,
                ownedTeamAuthHttpClient = teamAuthHttpClient,
                teamSignInUrl = signInUrlLauncher.lastUrl,
                usage = usage,
            )
        }
    }}
