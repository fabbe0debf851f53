package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.announcements.AnnouncementCenter
import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.ai.provider.AiProviders
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.data.workspace.WorkspaceRepository
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.embedding.Model2VecEmbeddingModel
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.platform.FileRevealer
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.product.HelpNotesSource
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import com.dordatro.desktop.core.warmup.SearchWarmup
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

/**
 * Application-scoped dependencies shared by the desktop UI and domain workflows.
 */
class AppDependencies internal constructor(
    private val workspaceRepository: WorkspaceRepository,
    private val logger: Logger,
    private val clock: Clock,
    private val secretStore: SecretStore,
    private val settingsStore: SettingsStore,
    private val machineFingerprint: MachineFingerprint,
    private val appConfig: AppConfig,
    private val fileRevealer: FileRevealer,
    private val appDataDirectory: Path?,
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    private val ioDispatcher: CoroutineDispatcher,
    // Optional overrides; a null value leaves the default wiring in place.
    private val accountIdentitySession: IdentitySessionProvider? = null,
    private val ownedTeamAuthHttpClient: HttpClient? = null,
    private val teamSignInUrl: kotlinx.coroutines.flow.StateFlow<String?>? = null,
    private val teamAdminContextOverride: (
        suspend (
            com.dordatro.desktop.core.domain.ids.WorkspaceId,
            kotlinx.coroutines.CoroutineScope,
        ) -> TeamAdminContext?
    )? = null,
    private val agentEdgeOverride: (
            (com.dordatro.desktop.core.domain.ids.WorkspaceId) -> AgentEdge
        )? = null,
    private val helpNotesOverride: com.dordatro.desktop.core.product.HelpNotesSource? = null,
    private val helpDocsOverride: (
        (com.dordatro.desktop.core.domain.ids.WorkspaceId) -> com.dordatro.desktop.core.product.HelpDocsSearch
        )? = null,
    private val systemBrowser: SystemBrowserLauncher,
    private val usage: UsageReporter,
    private val aiProviders: AiProviders,
    private val aiProviderSettings: AIProviderSettings,
    private val remoteDocumentActivity: RemoteDocumentActivity,
) : AutoCloseable {
    // These per-workspace maps are plain mutable maps and are not synchronized.
    private val documentComponentsByWorkspace: MutableMap<WorkspaceId, DocumentComponents> = mutableMapOf()

    private var sharedEmbeddingModel: Model2VecEmbeddingModel? = null

    internal val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = mutableMapOf()

    private val brainRepositoriesByWorkspace: MutableMap<WorkspaceId, BrainRepository> = mutableMapOf()

    private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents> = mutableMapOf()

    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()

    private var workspaceSyncManager: WorkspaceSyncManager? = null

    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null

    private var httpClient: HttpClient? = null

    val mutationGate = com.dordatro.desktop.core.sync.WorkspaceMutationGate()

    // With replay 0, a collector that subscribes after an emission never sees that workspace id,
    // so a lock event sent with no collector is lost.
    val teamWorkspaceLockedFlow =
        MutableSharedFlow<WorkspaceId>(
            replay = 0,
            extraBufferCapacity = LOCKED_EVENT_BUFFER,
        )
    // A read-only view, so outside callers can collect lock events but cannot emit them.
    val teamWorkspaceLocked: SharedFlow<WorkspaceId> = teamWorkspaceLockedFlow

    private var updateComponents: UpdateComponents? = null

    private var assetComponents: AssetComponents? = null

    private var localLlmComponents: LocalLlmComponents? = null

    // Built on first use; accountIdentitySession may be null here.
    private val currentPrincipal by lazy { CurrentPrincipal(accountIdentitySession) }

    val lifecycleLock = Any()

    // Null means no workspace is active.
    var activeWorkspaceId: String? = null

    // Resident (opened) workspaces, least recently used first.
    val residentOrder: LinkedHashSet<WorkspaceId> = linkedSetOf()

    // Residency pin counts per workspace; a pinned workspace is not evicted.
    val residencyPins: MutableMap<WorkspaceId, Int> = mutableMapOf()

    private var autoSyncComponents: AutoSyncComponents? = null

    // Bounded view of the IO dispatcher used for sync work.
    private val syncDispatcher by lazy { ioDispatcher.limitedParallelism(SYNC_DISPATCHER_PARALLELISM) }

    private val aiProvider by lazy { aiProviders.provider(aiProviderSettings) }

    // A null override falls back to the inert notes source.
    private val helpNotes by lazy { helpNotesOverride ?: HelpNotesSource.Inert }

    private val chatTips by lazy { ChatTips(settingsStore) }

    private val personalDeviceAccessByWorkspace: MutableMap<WorkspaceId, PersonalDeviceAccess> = mutableMapOf()

    private val aiConfiguration by lazy { AiConfiguration(aiProviderSettings, secretStore) }

    private val personalAccount by lazy { PersonalAccount(accountIdentitySession, machineFingerprint) }

    // One buffered slot lets a move signal be emitted without suspending while the collector is
    // busy; with no collector the signal is dropped.
    private val mutableDeviceMoves = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val deviceMoves: SharedFlow<Unit> = mutableDeviceMoves

    // Null means there is no standing notice to show. A StateFlow does not re-emit a value equal
    // to the current one.
    private val mutableDeviceStandingNotice = MutableStateFlow<DeviceStanding?>(null)

    /** One long-lived import progress tracker, held in memory only. */
    val importActivity = com.dordatro.desktop.core.ingestion.ImportActivityTracker()

    private val announcements = AnnouncementCenter()

    private val deviceStandingNotice: StateFlow<DeviceStanding?> = mutableDeviceStandingNotice

    private val dordatroAiUsage by lazy { DordatroAiUsage(usage, clock) }

    private var usageScopeStarted: Boolean = false

    // The flag is set inside the initializer so shutdown code can tell whether the scope exists;
    // reading usageScope just to check would create a fresh scope.
    private val usageScope by lazy {
        usageScopeStarted = true
        CoroutineScope(SupervisorJob() + ioDispatcher)
    }

    private val autoStartTrial by lazy { AutoStartTrial(settingsStore, clock) }

    private val routeEligibility by lazy { RouteEligibility(aiProviderSettings) }

    private val fixedToolTextDetections = DetectionCache(FIXED_TOOL_TEXT_ENTRIES)

    private var sharedSearchWarmup: SearchWarmup? = null

    private val catalogCache = CatalogCache()

    // Keyed by a string id, one binder per key.
    private val managedRunBinders: MutableMap<String, ManagedRunBinder> = mutableMapOf()

    private val runLifecycle = RunLifecycle()

    private val chatAutoPinMarks = ChatAutoPinMarks()

    // Volatile so a write on one thread is seen by readers on other threads without taking a lock.
    @Volatile
    private var windowForeground: WindowForeground = WindowForeground.None

    // Null when there is no team setup in progress; volatile for the same cross-thread visibility.
    @Volatile
    private var teamSetupFlow: TeamSetupFlow? = null

    // Starts empty until a retired team brain is recorded.
    private val mutableLostBrains = MutableStateFlow<List<RetiredTeamBrain>>(emptyList())

    private val lostBrains: StateFlow<List<RetiredTeamBrain>> = mutableLostBrains

    companion object {
        /**
         * The maximum entry count of the fixed tool text detection cache.
         */
        private const val FIXED_TOOL_TEXT_ENTRIES: Int = 512

        // Query text used to warm up search.
        private const val SEARCH_WARM_TEXT: String = "warm"

        const val GLOBAL_DATABASE_FILE_NAME: String = "global.sqlite"

        const val WORKSPACES_DIRECTORY_NAME: String = "workspaces"

        const val SETTINGS_FILE_NAME: String = "settings.json"

        /**
         * Sync work shares the IO dispatcher's threads but never runs more than 4 tasks at once.
         */
        const val SYNC_DISPATCHER_PARALLELISM: Int = 4

        /**
         * Converts milliseconds to seconds, for example 90_000 ms / 1_000 = 90 s.
         */
        private const val MILLIS_PER_SECOND: Long = 1_000L

        const val MAX_RESIDENT_WORKSPACES: Int = 3

        // Extra buffer so emitting a lock event does not suspend while the collector is slow.
        private const val LOCKED_EVENT_BUFFER: Int = 8
    }
}
