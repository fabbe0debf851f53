package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.DordatroAgentModelProvider
import com.dordatro.desktop.core.ai.agent.PersonalAgentPreparer
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.data.team.GlobalTeamLifecycleStore
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.domain.team.teamLockReason
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import java.time.Clock

class AppDependencies private constructor(
    private val logger: Logger,
    private val clock: Clock,
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
) : AutoCloseable {
    internal val teamSyncComponentsByWorkspace = mutableMapOf<WorkspaceId, TeamSyncComponents>()
    private val mutationGate = WorkspaceMutationGate()
    private val catalogCache = CatalogCache()
    private val managedRunBinders = mutableMapOf<String, ManagedRunBinder>()

    /**
     * Returns a hook that warms the shared model catalog cache for the workspace.
     *
     * PERSONAL: fetches the catalog with the personal bearer at the control-plane URL.
     * TEAM:     fetches the catalog with the live control token at the team's DORDATRO-AI endpoint.
     *
     * No-ops on a non-DORDATRO-AI configuration or when the team endpoint is not ready.
     */
    internal fun catalogPrefetch(workspaceId: WorkspaceId): suspend () -> Unit = suspend fun () {
        // No-op when catalog reuse is off — no background call is issued.
        if (!appConfig.agent.speed.reuseCatalog) return
        // Only DORDATRO-AI workspaces use the shared catalog cache.
        val config = aiConfiguration.resolve(workspaceId)
        if (config !is WorkspaceAiConfiguration.DordatroAi) return

        // Any kind other than "TEAM" takes the personal path.
        if (workspaceKind(workspaceId) != "TEAM") {
            val baseUrl = controlPlaneUrl()
            val credentials = dordatroAiCredentials(workspaceId) ?: return
            // The bearer is resolved before prefetch, so the fetch block only captures it.
            val bearer = credentials.bearer()
            catalogCache.prefetch(personalCatalogKey(baseUrl)) {
                KtorDordatroAiEndpoint(aiHttpClient(), baseUrl, logger).catalog(bearer)
            }
        } else {
            // Missing team components or a missing endpoint skip the prefetch silently instead of
            // failing.
            val components = teamSyncComponentsByWorkspace[workspaceId] ?: return
            val endpoint = components.aiEndpoint ?: return
            val sessionController = components.controlSession
            // The control token is obtained up front; the prefetch block reuses this single value.
            val token = sessionController.controlToken(components.binding)
            catalogCache.prefetch(teamCatalogKey(workspaceId, components)) {
                endpoint.catalog(token.value)
            }
        }
    }

    /**
     * Personal agent provider backed by the signed-in user's device access at the control plane.
     * `null` when the device access could not be obtained.
     */
    private suspend fun personalDordatroAgentProvider(workspaceId: WorkspaceId): AgentModelProvider? {
        val baseUrl = controlPlaneUrl()
        // No device access means no personal provider; callers receive null.
        val access = personalDeviceAccess(workspaceId, baseUrl) ?: return null
        return DordatroAgentModelProvider(
            chatCompletions = OpenAiChatCompletionsTransport(aiHttpClient(), logger),
            url = DordatroAgentModelProvider.chatCompletionsUrl(baseUrl),
            credentials = object : DordatroAiCredentials {
                // Each call returns the same bearer captured when the provider was built.
                override suspend fun bearer(): String = access.bearer
            },
            preparer = PersonalAgentPreparer(),
            logger = logger,
            managedBinder = managedRunBinder(baseUrl),
            { accountKnownPaid() },
        )
    }

    /**
     * True when the snapshot the service holds belongs to the currently signed-in subject and its
     * entitlement is paid both at the local clock and at the server's own time.
     */
    internal fun accountKnownPaid(): Boolean {
        val snapshot = personalAccount.snapshot.value ?: return false
        val status = snapshot.status ?: return false
        // Gate on the current subject: the held snapshot may belong to a different account.
        if (snapshot.subject != personalAccount.signedInSubject()) return false
        // Both checks must pass, so a local clock set ahead (or behind) cannot by itself keep an
        // expired entitlement counted as paid.
        return status.entitlement.isPaidAt(clock.instant()) &&
            status.entitlement.isPaidAt(status.serverTime)
    }

    /** One binder per control-plane URL, keyed without surrounding whitespace or trailing slashes. */
    @Synchronized
    private fun managedRunBinder(baseUrl: String): ManagedRunBinder {
        // Normalizing the key makes " base/ ", "base" and "base//" share one binder; the endpoint
        // inside keeps whichever raw URL arrived first.
        val key = baseUrl.trim().trimEnd('/')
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

    private fun requireGlobal(): GlobalDatabaseHandle =
        requireNotNull(globalHandle) { "workspace graphs require the production global database" }

    fun teamLifecycleRecord(workspaceId: WorkspaceId): TeamWorkspaceLifecycleRecord? =
        globalHandle?.let {
            // Null both when no global database exists and when the store has no record.
            GlobalTeamLifecycleStore(it.database, clock, it.writeLock).find(workspaceId)
        }

    internal fun workspaceHandle(workspaceId: WorkspaceId): WorkspaceDatabaseHandle {
        // Throws IllegalArgumentException when the workspace manager is absent.
        val manager = requireNotNull(workspaceManager) { "workspace graphs require the workspace manager" }
        val kind = workspaceKind(workspaceId)
        if (kind == "TEAM") {
            val reason = teamLockReason(workspaceId)
            // A locked Team Workspace is never opened: require throws IllegalArgumentException
            // naming the lock reason.
            require(reason == null) { "Team Workspace is locked by lifecycle state: ${reason?.name}" }
        }
        return manager.open(workspaceId, kind)
    }

    fun teamLockReason(workspaceId: WorkspaceId): TeamLockReason? {
        // Without a global database no lock can be derived, so the workspace is reported as
        // unlocked.
        val global = globalHandle ?: return null
        // Only TEAM workspaces carry lifecycle locks; every other kind returns null.
        if (workspaceKind(workspaceId) != "TEAM") return null
        // The team is registered with the mutation gate on every lookup, before its gate state is
        // read for syncIdle.
        mutationGate.registerTeam(workspaceId)
        val profile = GlobalTeamProfileStore(global.database, clock, global.writeLock).find(workspaceId)
        val record = GlobalTeamLifecycleStore(global.database, clock, global.writeLock).find(workspaceId)
        return teamLockReason(
            workspaceState = profile?.workspaceState,
            lifecycle = record,
            syncIdle = mutationGate.current(workspaceId).permitsDatabaseOpen,
        )
    }
}
