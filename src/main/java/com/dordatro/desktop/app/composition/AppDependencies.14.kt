package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamCleanupOutcome
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.ingestion.DeleteBrainUseCase
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.ingestion.classic.ImportFromClassicUseCase
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.EgressPolicy
import com.dordatro.desktop.core.pii.PersonalEgressPolicy
import com.dordatro.desktop.core.pii.PiiEgress
import com.dordatro.desktop.core.pii.PiiEgressTransformer
import com.dordatro.desktop.core.pii.TeamEgressPolicy
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.TeamWorkspaceLifecycleOwner
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import java.time.Clock
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The desktop composition root — the one place infrastructure implementations are wired to ports. */
class AppDependencies(
    /** The single application logger, taking an event key plus structured fields. */
    val logger: Logger = Logger(),
) : AutoCloseable {
    /** System clock for time-sensitive use cases. */
    private val clock: Clock = Clock.systemUTC()
    /**
     * The same variable also turns off the global database below, so settings stay in memory and
     * no database files are opened.
     */
    private val settingsStore: SettingsStore = if (System.getenv("DORDATRO_TEAM_INCIDENT_START_LAB") != null) {
        SettingsStore.inMemory()
    } else {
        SettingsStore()
    }

    private val appConfig: AppConfig = settingsStore.loadAppConfig()

    /**
     * When null, workspaceManager is null too, and warmWorkspace only records the active workspace
     * without building any graph.
     */
    internal val globalHandle: GlobalDatabaseHandle? = if (System.getenv("DORDATRO_TEAM_INCIDENT_START_LAB") != null) {
        null
    } else {
        GlobalDatabaseHandle.open(
            DordatroPaths.globalDatabaseFile(),
            appConfig.resources.globalDatabaseCacheKib,
        )
    }
    private val workspaceManager: WorkspaceDatabaseManager? =
        globalHandle?.let {
            WorkspaceDatabaseManager(
                it,
                appConfig.resources.workspaceDatabaseCacheResidentCap,
                appConfig.resources.workspaceDatabaseCacheKib,
            )
        }
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // System browser used to open external URLs.
    private val systemBrowser: SystemBrowserLauncher = SystemBrowserLauncher()
    private val documentComponentsByWorkspace: MutableMap<WorkspaceId, DocumentComponents> = ConcurrentHashMap()
    internal val chatComponentsByWorkspace: MutableMap<WorkspaceId, ChatComponents> = ConcurrentHashMap()
    private val brainRepositoriesByWorkspace: MutableMap<WorkspaceId, BrainRepository> = ConcurrentHashMap()
    private val syncComponentsByWorkspace: MutableMap<WorkspaceId, SyncComponents> = ConcurrentHashMap()
    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = ConcurrentHashMap()
    private var teamLifecycleOwner: TeamWorkspaceLifecycleOwner? = null
    private val mutationGate = WorkspaceMutationGate()
    private var assetComponents: AssetComponents? = null
    internal val lifecycleLock = Any()
    internal var activeWorkspaceId: WorkspaceId? = null
    /**
     * Resident workspaces are kept in least to most recently used order, guarded by lifecycleLock.
     */
    internal val residentOrder = LinkedHashSet<WorkspaceId>()
    /**
     * Any entry here, whatever its count, keeps the workspace resident.
     */
    private val residencyPins = mutableMapOf<WorkspaceId, Int>()
    private val importActivity = ImportActivityTracker()

    /** Builds the PII egress for the workspace, with the egress policy of its workspace kind. */
    private fun piiEgress(workspaceId: WorkspaceId): PiiEgress {
        val documents = documentComponents(workspaceId)
        return PiiEgress(
            policy = egressPolicy(workspaceId),
            transformer = PiiEgressTransformer(documents.unitRepository, documents.pii.spans, documents.pii.dictionary, documents.pii.stack, appConfig.knowledge.pii.splitPersonNames),
            ioDispatcher = Dispatchers.Default,
            publishOnLevelCrossing = { paths -> documents.pii.publisher.publish(paths) },
            requireCurrentEscrow = false,
            modelAvailable = { documents.pii.modelAvailable },
        )
    }

    private fun egressPolicy(workspaceId: WorkspaceId): EgressPolicy = if (workspaceKind(workspaceId) == "TEAM") {
        // The team policy is read on each evaluation rather than at construction. It throws if the
        // team sync graph has been removed by then.
        TeamEgressPolicy({
            val team = teamSyncComponentsByWorkspace[workspaceId] ?: error("team graph not live")
            team.aiGateway.policy(team.controlSession.controlToken(team.binding))
        }, clock)
    } else {
        PersonalEgressPolicy(settingsStore)
    }

    /** Opens the given URL in the system browser. */
    fun openExternal(url: String) = systemBrowser.open(url)

    /** Builds the Brain deletion use case over the workspace's Brain repository and document graph. */
    fun deleteBrainUseCase(workspaceId: WorkspaceId): DeleteBrainUseCase {
        val documents = documentComponents(workspaceId)
        return DeleteBrainUseCase(
            repository = brainRepository(workspaceId),
            documentRepository = documents.repository,
            fileStore = documents.fileStore,
            mutationDispatcher = ioDispatcher,
            logger = logger,
            clock = clock,
        )
    }

    /** A Brain deleter that runs deletions for the workspace in the given scope. */
    fun brainDeleter(workspaceId: WorkspaceId, scope: CoroutineScope): BrainDeleter = object : BrainDeleter {
        override fun delete(brainId: BrainId) {
            // A fresh use case is built for each deletion. Failures surface through the given
            // scope, not to the caller.
            scope.launch { deleteBrainUseCase(workspaceId).delete(brainId) }
        }
    }

    /** The import from the legacy app, over the workspace's Brain repository and document import. */
    fun importFromClassic(workspaceId: WorkspaceId): ImportFromClassicUseCase = ImportFromClassicUseCase(
        repository = brainRepository(workspaceId),
        importDocuments = documentComponents(workspaceId).useCases.importDocuments,
        importActivity = importActivity,
        logger = logger,
    )

    /** The workspace's document graph, built lazily and cached per workspace. Recently touched graphs stay resident; older inactive graphs are closed and rebuilt on their next use. */
    fun documentComponents(workspaceId: WorkspaceId): DocumentComponents {
        val components = documentComponentsByWorkspace.getOrPut(workspaceId) {
            val database = workspaceHandle(workspaceId)
            buildDocumentComponents(
                database, requireGlobal(), workspaceId, clock, ioDispatcher, logger, mutationGate,
                appConfig.knowledge, appConfig.ingestion, embeddingModel(), assetComponents()?.store?.published,
                importActivity,
                appConfig.temporal, appConfig.agent.speed.detectorWindowCache,
            )
        }
        // Every lookup, including a cache hit, moves the workspace to the most recent end and may
        // evict others.
        touch(workspaceId)
        return components
    }

    /** Warms or reuses a single workspace's graphs on the IO dispatcher. */
    suspend fun warmWorkspace(workspaceId: WorkspaceId) {
        val global = globalHandle
        val manager = workspaceManager
        // Without databases there is nothing to warm, so only the active workspace is recorded.
        if (global == null || manager == null) {
            markActiveWorkspace(workspaceId)
            return
        }
        if (workspaceKind(workspaceId) == "TEAM") {
            val lifecycle = requireNotNull(teamLifecycleOwner) { "Team lifecycle owner is not initialized" }
            val access = lifecycle.reconcileBeforeOpen(workspaceId)
            // A Team workspace opens only when it is active, locked solely for billing suspension,
            // or offline with a last verified access that permits opening the database. Any other
            // outcome throws IllegalArgumentException before anything is built.
            require(
                access is TeamCleanupOutcome.Active ||
                    access == TeamCleanupOutcome.Locked(TeamLifecycleAccess.BILLING_SUSPENDED) ||
                    (access is TeamCleanupOutcome.Offline && access.lastVerifiedAccess.permitsDatabaseOpen),
            ) { "Team Workspace is locked" }
        }
        withContext(ioDispatcher) {
            // The workspace is marked active before its graphs are built, so the eviction run by
            // each build's touch can never close this workspace.
            markActiveWorkspace(workspaceId)
            documentComponents(workspaceId)
            chatComponents(workspaceId)
            brainRepository(workspaceId)
        }
    }

    /**
     * Removing and then re-adding moves the id to the end, so the result of add is always true.
     */
    fun markActiveWorkspace(workspaceId: WorkspaceId): Boolean = synchronized(lifecycleLock) {
        activeWorkspaceId = workspaceId
        residentOrder.remove(workspaceId)
        residentOrder.add(workspaceId)
    }

    private fun touch(workspaceId: WorkspaceId) = synchronized(lifecycleLock) {
        residentOrder.remove(workspaceId)
        residentOrder.add(workspaceId)
        evictInactiveOverCap(workspaceId)
    }

    private fun evictInactiveOverCap(touched: WorkspaceId) {
        // With cap 3 and four resident workspaces, the oldest one that is neither touched nor
        // required to stay is evicted, which leaves three.
        val cap = 3
        if (residentOrder.size <= cap) return
        // This iterates a copy because entries are removed during the loop. Insertion order makes
        // the oldest resident workspace the first candidate.
        for (id in residentOrder.toList()) {
            if (residentOrder.size <= cap) break
            // The workspace just touched is skipped so that the components returned to the caller
            // are never closed under it.
            if (id == touched || mustStayResident(id)) continue
            residentOrder.remove(id)
            evictWorkspaceGraphs(id)
        }
        // Workspaces that must stay resident (active, syncing or pinned) are never evicted,
        // so the cache may stay over the cap.
        if (residentOrder.size > cap) logger.info("workspace_graph_cache_over_cap", "resident" to residentOrder.size, "cap" to cap)
    }

    private fun mustStayResident(id: WorkspaceId): Boolean =
        activeWorkspaceId == id ||
            syncComponentsByWorkspace.containsKey(id) ||
            teamSyncComponentsByWorkspace.containsKey(id) ||
            residencyPins.containsKey(id)

    private fun evictWorkspaceGraphs(id: WorkspaceId) {
        chatComponentsByWorkspace.remove(id)
        // The document graph is closed before the workspace database beneath it is closed.
        documentComponentsByWorkspace.remove(id)?.close()
        brainRepositoriesByWorkspace.remove(id)
        workspaceManager?.closeWorkspace(id)
        logger.info("workspace_graph_evicted", "workspaceId" to id.value)
    }

}
