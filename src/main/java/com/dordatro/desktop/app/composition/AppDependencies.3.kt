package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.announcements.AnnouncementCenter
import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.OpenAiCompatibleAIProvider
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.ai.dordatro.RoutedDordatroAiEndpoint
import com.dordatro.desktop.core.ai.eligibility.PersonalRouteEligibilityGuard
import com.dordatro.desktop.core.ai.provider.AiProviderCatalogLoader
import com.dordatro.desktop.core.ai.provider.AiProviders
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.auth.team.EffectiveTeamPrincipalProvider
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.PersonalAccountService
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.help.KtorHelpNotesEndpoint
import com.dordatro.desktop.core.network.tips.KtorChatTipsEndpoint
import com.dordatro.desktop.core.onboarding.AutoStartTrialUseCase
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.product.BackendEnvironment
import com.dordatro.desktop.core.product.ChatTipsSource
import com.dordatro.desktop.core.product.HelpCorpus
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.product.HelpNotesBundle
import com.dordatro.desktop.core.product.HelpNotesCache
import com.dordatro.desktop.core.product.HelpNotesSource
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.ChatTipsConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.core.update.AppVersion
import io.ktor.client.HttpClient
import java.nio.file.Path
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class AppDependencies(
    private val workspaceRepository: WorkspaceRepository,
    private val logger: Logger,
    private val clock: Clock,
    private val secretStore: SecretStore,
    private val settingsStore: SettingsStore,
    private val machineFingerprint: MachineFingerprint,
    private val appConfig: AppConfig,
    private val fileRevealer: FileRevealer,
    private val appDataDirectory: Path?,
    /** The global database; null where none is composed. */
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    private val ioDispatcher: CoroutineDispatcher,
    private val accountIdentitySession: IdentitySessionProvider?,
    private val ownedTeamAuthHttpClient: HttpClient?,
    private val teamSignInUrl: StateFlow<String?>?,
    /** Replaces the real team-administration context a team workspace opens. */
    private val teamAdminContextOverride: (suspend (WorkspaceId, CoroutineScope) -> TeamAdminContext)?,
    /** Replaces the real per-workspace agent edge. Null composes the real edge. */
    private val agentEdgeOverride: ((WorkspaceId) -> AgentEdge)?,
    /** Replaces the bundled + cache help corpus. */
    private val helpNotesOverride: HelpNotesSource?,
    /** Replaces the per-workspace help docs search. */
    private val helpDocsOverride: ((WorkspaceId) -> HelpDocsSearch)?,
    private val systemBrowser: SystemBrowserLauncher,
    private val usage: UsageReporter,
) : AutoCloseable {
    /** AI provider catalog, read from `ai-providers.json` in the app data directory when there is one. */
    private val aiProviders: AiProviders = AiProviderCatalogLoader(
        appDataDirectory?.resolve("ai-providers.json"),
        logger,
    ).load()

    /**
     * This must stay below aiProviders, because property initializers run in declaration order.
     */
    private val aiProviderSettings = AIProviderSettings(
        store = settingsStore,
        secrets = secretStore,
        dispatcher = ioDispatcher,
        logger = logger,
        providers = aiProviders,
    )

    private val remoteDocumentActivity = RemoteDocumentActivity()

    private val documentComponentsByWorkspace: MutableMap<WorkspaceId, DocumentComponents> = mutableMapOf()
    internal val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = mutableMapOf()
    private val brainRepositoriesByWorkspace: MutableMap<WorkspaceId, BrainRepository> = mutableMapOf()
    private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents> = mutableMapOf()
    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()

    private val mutationGate = WorkspaceMutationGate()

    /**
     * extraBufferCapacity lets tryEmit succeed without suspending while up to eight lock events
     * wait for a slow collector. Emissions made while nothing collects are dropped, because the
     * flow has no replay.
     */
    internal val teamWorkspaceLockedFlow = MutableSharedFlow<WorkspaceId>(extraBufferCapacity = 8)
    private val teamWorkspaceLocked: SharedFlow<WorkspaceId> = teamWorkspaceLockedFlow

    /** Team principal backed by the global database, or no principal when there is none. */
    private val currentPrincipalDelegate: Lazy<CurrentPrincipalProvider> = lazy {
        // Without a global database there is nowhere to store team profiles, so no principal is
        // reported.
        globalHandle?.let { handle ->
            EffectiveTeamPrincipalProvider(
                GlobalTeamProfileStore(handle.database, clock, handle.writeLock),
                logger,
            )
        } ?: CurrentPrincipalProvider.none
    }

    internal val lifecycleLock = Any()
    /**
     * LinkedHashSet keeps workspaces in the order they became resident.
     */
    internal val residentOrder = LinkedHashSet<WorkspaceId>()
    /**
     * This is a count, not a flag, so overlapping runs in one workspace each pin it. Every
     * runStarted needs a matching runFinished before the pin is released.
     */
    private val residencyPins: MutableMap<WorkspaceId, Int> = mutableMapOf()

    /**
     * At most four sync coroutines run at once. They borrow threads from ioDispatcher rather than
     * adding a separate pool.
     */
    private val syncDispatcherDelegate = lazy { ioDispatcher.limitedParallelism(4) }
    private val aiProviderDelegate = lazy { OpenAiCompatibleAIProvider(aiHttpClient(), aiProviderSettings, logger) }
    private val helpNotesDelegate: Lazy<HelpNotesSource> = lazy {
        // An override skips building the bundled corpus, the cache and the endpoint entirely.
        helpNotesOverride?.let { return@lazy it }
        val baseLocale = appConfig.agent.help.baseLocale
        // Without an app data directory there is no local cache and no remote endpoint.
        val live = appDataDirectory != null
        // The bundled corpus always loads, even when no app data directory exists.
        val corpus = HelpCorpus.loadBundled(baseLocale)
        val helpTrustRoots = BackendEnvironment.current.helpTrustRoots
        val current = ProductMetadata.CURRENT
        // A version that cannot be read falls back to UNKNOWN instead of failing the help source.
        val version = AppVersion.load() ?: AppVersion.UNKNOWN
        HelpNotesSource(
            corpus,
            HelpNotesBundle(helpTrustRoots, current, baseLocale, version),
            if (live) HelpNotesCache.under(AppDataDirectory().resolveLocal()) else null,
            if (live) {
                KtorHelpNotesEndpoint(
                    aiHttpClient(),
                    controlPlaneUrl(),
                    appConfig.helpNotes.requestTimeoutSeconds * 1000L,
                )
            } else {
                null
            },
            appConfig.helpNotes,
            logger,
            ioDispatcher,
        ).also { it.loadSaved() }
    }
    private val chatTipsDelegate: Lazy<ChatTipsSource> = lazy {
        val live = appDataDirectory != null
        val config: ChatTipsConfig = appConfig.chatTips
        ChatTipsSource(
            ChatTipsSource.loadBundled(),
            if (live) AppDataDirectory().resolveLocal().resolve("tips").resolve("chat-tips.json") else null,
            if (live) {
                KtorChatTipsEndpoint(
                    aiHttpClient(),
                    config.url,
                    config.requestTimeoutSeconds * 1000L,
                    config.maxBytes,
                )
            } else {
                null
            },
            config,
            logger,
            ioDispatcher,
            ChatTipsSource.loadBundledJobs(),
        ).also { it.loadSaved() }
    }

    private val personalDeviceAccessByWorkspace: MutableMap<WorkspaceId, PersonalDeviceAccess> = mutableMapOf()
    private val aiConfigurationDelegate = lazy {
        WorkspaceAiConfigurationResolver(
            settings = settingsStore,
            aiProviderSettings = aiProviderSettings,
            readServingKeys = { workspaceId -> secretStore.allServingKeyRecords(workspaceId.value) },
            readDordatroRegistration = registrationReader { workspaceId ->
                personalDeviceAccessFor(workspaceId).currentOrPersistedRegistration()
            },
            importPrivateAccessGate = { null },
            routeEligibility = { routeEligibilityDelegate.value.check() },
            controlPlane = { TeamControlPlane(controlPlaneUrl()) },
        )
    }
    private val personalAccountDelegate = lazy {
        PersonalAccountService(
            account = accountIdentitySession,
            deviceAccess = { personalDeviceAccessForActiveWorkspace() },
            clock = clock,
            logger = logger,
        )
    }

    /**
     * One buffered slot is enough for a move signal. A second tryEmit before collection fails
     * instead of queueing a duplicate.
     */
    private val mutableDeviceMoves = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val deviceMoves: SharedFlow<Unit> = mutableDeviceMoves
    private val mutableDeviceStandingNotice = MutableStateFlow<DeviceStanding?>(null)
    private val importActivity = ImportActivityTracker()
    private val announcements = AnnouncementCenter()
    private val deviceStandingNotice: StateFlow<DeviceStanding?> = mutableDeviceStandingNotice

    private val dordatroAiUsageDelegate = lazy {
        DordatroAiUsageService(
            endpoint = RoutedDordatroAiEndpoint { activeDordatroAiEndpoint() },
            readCredential = { workspaceId -> aiConfigurationDelegate.value.dordatroAiCredential(workspaceId) },
            clock = clock,
            scope = usageScope,
            logger = logger,
        )
    }

    /** 进程级后台作用域；SupervisorJob：一路协程失败不株连其余协程。 */
    private var usageScopeStarted = false
    /**
     * The flag is set inside the initializer, so it is true exactly when the scope has been
     * created. SupervisorJob keeps one failed child from cancelling the scope and its siblings.
     */
    private val usageScopeDelegate = lazy {
        usageScopeStarted = true
        CoroutineScope(SupervisorJob() + ioDispatcher)
    }

    /** auto-start-trial 装配：全流程委托 StartTrialAndActivateUseCase，本处只装配依赖。 */
    private val autoStartTrialDelegate: Lazy<AutoStartTrialUseCase?> = lazy {
        // When startTrialAndActivate yields null, no auto-start use case is composed, and callers
        // see null.
        val activate = startTrialAndActivate({ personalWorkspaceId() }) ?: return@lazy null
        AutoStartTrialUseCase(
            readIdentityJwt = { personalAccount.signedInSubject() },
            readTrialState = { personalAccount.trialState() },
            startTrial = { activate() },
            logger = logger,
        )
    }

    /**
     * Device standing is read from the notice flow's current value at each check, not captured
     * once.
     */
    private val routeEligibilityDelegate = lazy {
        PersonalRouteEligibilityGuard(
            readIdentityJwt = { personalAccount.signedInSubject() },
            readDeviceStanding = { mutableDeviceStandingNotice.value },
            readDeviceEntitlement = { workspaceId -> personalAccount.cachedEntitlement(workspaceId) },
            logger = logger,
        )
    }

    private val fixedToolTextDetections: DetectionCache = DetectionCache(512)

    private val catalogCache = CatalogCache()

    private val managedRunBinders: MutableMap<String, ManagedRunBinder> = mutableMapOf()

    private val runLifecycle: RunLifecycle = object : RunLifecycle {
        // A running run pins its workspace's residency until the run finishes.
        override fun runStarted(workspaceId: WorkspaceId) = pinResidency(workspaceId)

        override fun runFinished(workspaceId: WorkspaceId) = unpinResidency(workspaceId)
    }

    private val chatAutoPinMarks: ChatAutoPinMarks = object : ChatAutoPinMarks {
        override fun isAutoPinned(workspaceId: WorkspaceId): Boolean = autoPinnedFor(workspaceId)
    }

    @Volatile
    private var windowForeground: WindowForeground = WindowForeground.none

    private val mutableLostBrains = MutableStateFlow(emptyList<RetiredTeamBrain>())
    private val lostBrains: StateFlow<List<RetiredTeamBrain>> = mutableLostBrains
}
