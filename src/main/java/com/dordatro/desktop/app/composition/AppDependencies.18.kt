package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.RetiredTeamBrain
import com.dordatro.desktop.core.data.team.TeamBrainMaterializationSummary
import com.dordatro.desktop.core.data.team.TeamBrainMaterializer
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppDependencies(
    internal val globalHandle: GlobalDatabaseHandle?,
    private val workspaceManager: WorkspaceDatabaseManager?,
    private val accountIdentitySession: IdentitySessionProvider?,
    /**
     * When set, replaces the default admin context lookup in [teamAdminContext].
     */
    private val teamAdminContextOverride: (suspend (WorkspaceId, CoroutineScope) -> TeamAdminContext?)? = null,
) : AutoCloseable {
    private val logger = serviceLogger("AppDependencies")
    private val clock: Clock = Clock.systemUTC()

    internal val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents> = mutableMapOf()
    private var workspaceSyncManager: WorkspaceSyncManager? = null

    // --- Operational alerts (lost Brains) ---
    private val mutableLostBrains = MutableStateFlow<List<RetiredTeamBrain>>(emptyList())
    /**
     * Read-only view; only this class writes through mutableLostBrains.
     */
    val lostBrains: StateFlow<List<RetiredTeamBrain>> = mutableLostBrains

    /**
     * Activates every team workspace that is active but not yet effective. A failure is
     * logged per workspace and does not stop the remaining activations.
     */
    suspend fun activatePendingTeamWorkspaces(scope: CoroutineScope, serverUrl: String) {
        // Without a global database or an identity session, there is nothing to activate and the
        // call returns quietly.
        val handle = globalHandle ?: return
        if (accountIdentitySession == null) return
        val candidates = GlobalTeamProfileStore(handle.database, clock, handle.writeLock)
            .all()
            .filter {
                // Only ACTIVE records that are not yet EFFECTIVE qualify, so already effective
                // workspaces are never re-activated.
                it.workspaceState == TeamWorkspaceState.ACTIVE &&
                    it.effectiveState != EffectiveTeamState.EFFECTIVE
            }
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

    suspend fun teamComponentsForAdmin(workspaceId: WorkspaceId, scope: CoroutineScope): TeamSyncComponents? {
        // A cached entry is returned before the null checks below, so it is used even when
        // globalHandle or workspaceManager is null.
        teamSyncComponentsByWorkspace[workspaceId]?.let { return it }
        if (globalHandle == null || workspaceManager == null) return null
        return try {
            // Only workspaces of kind "TEAM" get admin components. Any other kind returns null
            // without logging.
            if (workspaceKind(workspaceId) != "TEAM") return null
            val serverUrl = controlPlaneUrl()
            val identity = accountIdentitySession ?: return null
            teamSyncComponents(workspaceId, scope, serverUrl, identity)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A lookup failure hides the admin surface for this workspace by returning null
            // instead of throwing.
            logger.warn("team_admin_surface_unavailable", "workspaceId" to workspaceId.value)
            null
        }
    }

    suspend fun teamAdminContext(workspaceId: WorkspaceId, scope: CoroutineScope): TeamAdminContext? {
        // The override replaces the whole lookup below, including the team-kind and null checks.
        teamAdminContextOverride?.let { return it(workspaceId, scope) }
        val components = teamComponentsForAdmin(workspaceId, scope) ?: return null
        return TeamAdminContext(
            binding = components.admin.binding,
            controlSession = components.admin.controlSession,
            endpoint = components.admin.adminEndpoint,
            membersRepository = components.admin.membersRepository,
            invitationsRepository = components.admin.invitationsRepository,
            deviceAdministration = components.admin.deviceAdministration,
            brainAdministration = components.admin.brainAdministration,
            recoveryManager = components.admin.recoveryManager,
            recoveryAdministration = components.admin.recoveryAdministration,
            aiGateway = components.aiGateway,
            aiEndpoint = components.aiEndpoint,
            recoveryPackageFiles = NativeTeamRecoveryPackageFiles(
                interactionHost = AwtTeamRecoveryPackageDialog(
                    openTitle = "Select Encrypted Dordatro Recovery Package",
                    saveTitle = "Save Encrypted Dordatro Recovery Package",
                ),
                Dispatchers.IO,
            ),
            lifecycleLoader = { teamLifecycleRecord(workspaceId) },
            clockProvider = clock::instant,
            reloadBrains = {
                reconcileTeamBrains(workspaceId, scope)
            },
        )
    }

    /**
     * Creates a [TeamBrainMaterializer] for a team workspace and runs one reconciliation
     * pass. Retired Brains are added to [lostBrains]; when no team components are
     * available it returns `null`.
     */
    suspend fun reconcileTeamBrains(
        workspaceId: WorkspaceId,
        scope: CoroutineScope,
    ): TeamBrainMaterializationSummary? {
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
            // Appends to the alerts from earlier passes, so they stay until dismissLostBrain
            // removes them. A Brain reported again in a later pass is added again.
            mutableLostBrains.value = mutableLostBrains.value + summary.retired
        }
        // The follow-up sync runs in the background in the caller's scope and is not awaited. It
        // is skipped when no workspaceSyncManager is set.
        if (summary.delivered > 0 || summary.materialized > 0) {
            // Follow-up sync for newly delivered or materialized Brains.
            workspaceSyncManager?.let { manager ->
                scope.launch { manager.reconcileTeamBrains(workspaceId) }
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
        // Removes every entry with this id. An unknown id produces an equal list, which StateFlow
        // does not emit again.
        mutableLostBrains.value = mutableLostBrains.value.filterNot {
            it.brainId == brainId
        }
    }

}
