package com.dordatro.desktop.app.composition

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.MachineFingerprint
import com.dordatro.desktop.core.security.SecretStore
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class AppDependencies constructor(
    private val logger: Logger,
    private val clock: Clock,
    private val secretStore: SecretStore,
    val settingsStore: SettingsStore,
    private val machineFingerprint: MachineFingerprint,
    private val ioDispatcher: CoroutineDispatcher,
    private val accountIdentitySession: IdentitySessionProvider?,
    private val remoteDocumentActivity: RemoteDocumentActivity,
    private val mutationGate: WorkspaceMutationGate,
) : AutoCloseable {

    /**
     * Holds one bundle per workspace. After the first build, later calls return that bundle and
     * ignore their own scope and serverUrl.
     */
    private val syncComponentsByWorkspace = mutableMapOf<WorkspaceId, SyncComponents>()

    /**
     * Kept apart from the personal cache. The kind checks mean a workspace is only cached in the
     * map that matches its kind.
     */
    private val teamSyncComponentsByWorkspace = mutableMapOf<WorkspaceId, TeamSyncComponents>()

    /**
     * Lazily builds and caches a [SyncComponents] bundle for a Personal Workspace.
     * Team Workspaces must use [teamSyncComponents] instead.
     */
    fun syncComponents(workspaceId: WorkspaceId, scope: CoroutineScope, serverUrl: String): SyncComponents =
        syncComponentsByWorkspace.getOrPut(workspaceId) {
            // This check runs inside the getOrPut block, so a Team Workspace throws before
            // anything is cached, and a later call for that workspace runs the check again.
            require(workspaceKind(workspaceId) == "PERSONAL") {
                "Team Workspace requires teamSyncComponents and a live WorkOS identity session"
            }
            val handle = workspaceHandle(workspaceId)
            val global = requireGlobal()
            val docComponents = documentComponents(workspaceId)
            buildSyncComponents(
                handle = handle,
                global = global,
                workspaceId = workspaceId,
                documentComponents = docComponents,
                secretStore = secretStore,
                serverUrl = serverUrl,
                scope = scope,
                clock = clock,
                authDispatcher = syncDispatcher,
                logger = logger,
                mutationGate = mutationGate,
                remoteDocumentActivity = remoteDocumentActivity,
                personalDeviceAccess = personalDeviceAccess(workspaceId, serverUrl),
            )
        }

    /**
     * Lazily builds and caches a [TeamSyncComponents] bundle for a Team Workspace, bound
     * to the signed-in identity session and its recorded org/SyncSpace.
     */
    fun teamSyncComponents(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
        serverUrl: String,
        identitySession: IdentitySessionProvider,
    ): TeamSyncComponents =
        teamSyncComponentsByWorkspace.getOrPut(workspaceId) {
            require(workspaceKind(workspaceId) == "TEAM") { "Personal Workspace cannot build Team sync" }
            // A missing profile or a missing SyncSpace id throws IllegalArgumentException before
            // the bundle is built, so nothing is cached for this workspace.
            val profile = GlobalTeamProfileStore(requireGlobal().database, clock, requireGlobal().writeLock)
                .find(workspaceId)
                ?: throw IllegalArgumentException("Team profile missing")
            val syncSpaceId = profile.syncSpaceId
                ?: throw IllegalArgumentException("Team SyncSpace binding missing")
            // The AI policy callback adds the entry under workspaceId.value, which replaces any
            // earlier mode stored for this workspace.
            buildTeamSyncComponents(
                handle = workspaceHandle(workspaceId),
                global = requireGlobal(),
                workspaceId = workspaceId,
                ports = teamSyncPorts(documentComponents(workspaceId), teamRedactionService(workspaceId)),
                secretStore = secretStore,
                serverUrl = serverUrl,
                scope = scope,
                clock = clock,
                authDispatcher = syncDispatcher,
                logger = logger,
                identitySession = identitySession,
                binding = TeamSessionBinding(
                    organizationId = profile.organizationId,
                    syncSpaceId = syncSpaceId,
                    accountId = profile.principalId,
                    userAgent = null,
                ),
                mutationGate = mutationGate,
                machineFingerprint = machineFingerprint,
            remoteDocumentActivity = remoteDocumentActivity,
            // Brains still showing the encrypted placeholder name resolve to no name.
            resolveBrainName = { brainId -> brainRepository(workspaceId).getBrain(brainId)?.name?.takeUnless { it == "Encrypted Brain" } },
            updateAiPolicy = { mode ->
                settingsStore.update { settings ->
                    settings.copy(teamAiPolicyModes = settings.teamAiPolicyModes + (workspaceId.value to mode.name))
                }
            },
            onBrainAccessRevoked = { runLifecycle.beforeTransition(workspaceId, LifecycleCancelReason.BRAIN_ACCESS_REVOKED) },
            )
        }

    /**
     * Runs on ioDispatcher, so callers on other dispatchers do not run this lookup themselves.
     */
    suspend fun teamBrainRole(workspaceId: WorkspaceId, brainId: BrainId, scope: CoroutineScope): TeamBrainRole? =
        withContext(ioDispatcher) {
            // Gives null when teamComponentsForAdmin returns null, without calling brainRole.
            teamComponentsForAdmin(workspaceId, scope)?.brainRole(brainId)
        }

    suspend fun teamBrainKeyChanging(workspaceId: WorkspaceId, brainId: BrainId, scope: CoroutineScope): Boolean =
        withContext(ioDispatcher) {
            // A null result from teamComponentsForAdmin counts as false, so callers always get a
            // plain Boolean.
            teamComponentsForAdmin(workspaceId, scope)?.brainKeyChanging(brainId) == true
        }

    fun restoreAccountIdentitySession() {
        // Does nothing when the app was built without an account identity session.
        accountIdentitySession?.restore()
    }

    /**
     * Null when there is no account identity session, not an empty or signed-out state.
     */
    val accountIdentityState: StateFlow<AuthSessionState>?
        get() = accountIdentitySession?.state
}
