/*
 * Implements the team-activation steps by delegating each one to the shared team sync components.
 * The exception is coordinator reconciliation, which runs through a workspace sync manager
 * obtained from the app dependencies for the held scope and server URL.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamActivationSteps
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamRole
import kotlinx.coroutines.CoroutineScope

/**
 * Team activation steps backed by the desktop composition's team sync components.
 */
internal class ActivateTeamWorkspaceSteps(
    private val components: TeamSyncComponents,
    private val workspaceId: WorkspaceId,
    private val appDependencies: AppDependencies,
    private val scope: CoroutineScope,
    private val serverUrl: String,
) : TeamActivationSteps {
    /**
     * Requests a fresh control token for the components' binding on each call, then reads the role
     * from the admin endpoint's overview.
     */
    override suspend fun role(): TeamRole =
        components.admin.adminEndpoint
            .overview(components.controlSession.controlToken(components.binding)).role
    override fun memberPrivateKeyInstalled(): Boolean = components.memberPrivateKeyInstalled()
    override suspend fun installCurrentMemberPrivateKey() = components.installCurrentMemberPrivate()
    override suspend fun provisionMemberPrivateKey() {
        components.provisionMemberPrivate()
    }
    override fun organizationDirectoryKeyInstalled(): Boolean = components.organizationDirectoryKeyInstalled()
    override suspend fun ensureOrganizationDirectoryKey() {
        // Uses the same binding that the role lookup authenticates with.
        components.admin.brainAdministration.ensureDirectoryKey(components.binding)
    }
    /**
     * Uses the workspace fixed at construction together with the caller's flag.
     */
    override suspend fun activate(directoryKeyRequired: Boolean): TeamActivationResult =
        components.activate(workspaceId, directoryKeyRequired)
    override suspend fun reconcileCoordinators() {
        appDependencies.workspaceSyncManager(scope, serverUrl).reconcile()
    }
}
