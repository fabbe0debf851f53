/*
 * Registers a team workspace on this device from a server membership snapshot and returns its id,
 * stored profile and whether it was newly created. The snapshot is validated first. Then, under
 * the global write lock, on the IO dispatcher and in one transaction, the code either refreshes
 * the profile found for the organization or inserts a TEAM workspace row plus a JOINING profile.
 * After the lock is released, the workspace database is opened and closed once. The profile is
 * then read back from the store.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.core.logging.Logger

import java.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class TeamWorkspaceRegistrar(
    private val globalHandle: GlobalDatabaseHandle,
    private val profiles: GlobalTeamProfileStore,
    private val workspaceDatabases: WorkspaceDatabaseManager,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    /**
     * A getter, so the database is read from the handle on every access rather than captured at
     * construction.
     */
    private val database get() = globalHandle.database

    suspend fun registerTeamWorkspace(snapshot: ServerTeamMembershipSnapshot): TeamWorkspaceRegistration {
        validate(snapshot)
        val registered =
            globalHandle.writeLock.withWriteLock {
                withContext(ioDispatcher) {
                    // The workspace row and profile commit together, and an exception thrown
                    // inside, such as from the check below, rolls both back.
                    database.transactionWithResult {
                        val existing = profiles.findLiveByOrganization(snapshot.organizationId)
                        if (existing != null) {
                            profiles.writeProfileHoldingLock(refreshed(existing, snapshot))
                            // The second value is the created flag, false because the existing
                            // workspace id is reused.
                            existing.workspaceId to false
                        } else {
                            // An earlier removal of this organization's workspace must be fully purged first.
                            check(
                                database.teamWorkspaceLifecycleQueries
                                    .selectLifecycleByOrganization(snapshot.organizationId.value)
                                    .executeAsList()
                                    .none { it.lifecycle_state == "REMOVED" && it.purge_phase != "COMPLETE" },
                            ) { "Previous Team Workspace removal is not complete" }
                            // A fresh random id for each new workspace; it is never derived from
                            // the organization id.
                            val workspaceId = WorkspaceId.random()
                            database.workspaceQueries.insertWorkspace(
                                id = workspaceId.value,
                                created_at = clock.instant(),
                                type = "TEAM",
                                display_name = snapshot.displayName,
                            )
                            // A new profile starts in JOINING with no session alias.
                            profiles.writeProfileHoldingLock(
                                TeamPrincipalProfile(
                                    workspaceId = workspaceId,
                                    principalId = snapshot.principalId,
                                    organizationId = snapshot.organizationId,
                                    syncSpaceId = snapshot.syncSpaceId,
                                    provider = snapshot.provider,
                                    providerEnvironment = snapshot.providerEnvironment,
                                    externalSubjectRef = snapshot.externalSubjectRef,
                                    sessionAlias = null,
                                    effectiveState = EffectiveTeamState.JOINING,
                                    updatedAt = clock.instant(),
                                    membershipVersion = snapshot.membershipVersion,
                                    deviceAuthorizationVersion = snapshot.deviceAuthorizationVersion,
                                    workspaceState = TeamWorkspaceState.JOINING,
                                    providerOrganizationRef = snapshot.providerOrganizationRef,
                                ),
                            )
                            // True marks that a workspace row and profile were inserted in this
                            // call.
                            workspaceId to true
                        }
                    }
                }
            }
        // Runs after commit and outside the write lock for both new and refreshed workspaces, so
        // the lock is never held while a workspace database is opened.
        withContext(ioDispatcher) {
            workspaceDatabases.open(registered.first, "TEAM")
            workspaceDatabases.closeWorkspace(registered.first)
        }
        // Only the created flag is logged, not ids or names from the snapshot.
        logger.info("team_workspace_registered", "created" to registered.second)
        // The profile is read again after commit rather than reusing the written object, and
        // checkNotNull throws if nothing is stored under the id by then.
        return TeamWorkspaceRegistration(
            workspaceId = registered.first,
            profile =
                checkNotNull(profiles.find(registered.first)) {
                    "team profile vanished during registration"
                },
            created = registered.second,
        )
    }

    /**
     * Runs before the lock is taken, so a rejected snapshot never touches the database and fails
     * with IllegalArgumentException.
     */
    private fun validate(snapshot: ServerTeamMembershipSnapshot) {
        require(snapshot.principalId.value.isNotBlank()) { "principal id is blank" }
        require(snapshot.organizationId.value.isNotBlank()) { "organization id is blank" }
        require(snapshot.syncSpaceId.value.isNotBlank()) { "sync space id is blank" }
        require(snapshot.provider.isNotBlank()) { "provider is blank" }
        require(snapshot.providerEnvironment.isNotBlank()) { "provider environment is blank" }
        require(snapshot.externalSubjectRef.isNotBlank()) { "external subject ref is blank" }
        // Membership version 0 is rejected while a device authorization version of 0 passes the
        // next check; only negatives fail there.
        require(snapshot.membershipVersion >= 1L) { "membership version must be a server version" }
        require(snapshot.deviceAuthorizationVersion >= 0L) {
            "device authorization version must be non-negative"
        }
        require(snapshot.displayName.isNotBlank()) { "display name is blank" }
    }

    /**
     * Only membership and provider fields are refreshed. The workspace id, organization id,
     * display name, session alias and both states are kept. A null providerOrganizationRef in the
     * snapshot keeps the stored one rather than clearing it.
     */
    private fun refreshed(existing: TeamPrincipalProfile, snapshot: ServerTeamMembershipSnapshot): TeamPrincipalProfile =
        existing.copy(
            principalId = snapshot.principalId,
            syncSpaceId = snapshot.syncSpaceId,
            provider = snapshot.provider,
            providerEnvironment = snapshot.providerEnvironment,
            externalSubjectRef = snapshot.externalSubjectRef,
            updatedAt = clock.instant(),
            membershipVersion = snapshot.membershipVersion,
            deviceAuthorizationVersion = snapshot.deviceAuthorizationVersion,
            providerOrganizationRef = snapshot.providerOrganizationRef ?: existing.providerOrganizationRef,
        )
}
