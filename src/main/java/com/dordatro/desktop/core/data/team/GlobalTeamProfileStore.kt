/*
 * Stores team principal profiles in the global database, keyed by workspace id, and maps rows back
 * to domain objects. Reads call the queries directly, while every write except
 * writeProfileHoldingLock runs inside writeLock.withWriteLock. Each write stamps updated_at from
 * the injected clock. Rows that fail mapping are dropped on read, so find and all can return fewer
 * profiles than are stored. activateCoordinator updates the profile and the sync participation row
 * in one database transaction.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.domain.team.TeamWorkspaceState
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.Team_principal_profile
import java.time.Clock

class GlobalTeamProfileStore(
    private val database: GlobalDatabase,
    private val clock: Clock,
    private val writeLock: DatabaseWriteLock,
) {
    /**
     * A getter, so database.teamPrincipalProfileQueries is read again on each use rather than
     * cached in a field.
     */
    private val queries get() = database.teamPrincipalProfileQueries

    /**
     * Returns null both when no row exists and when the row has a blank identity field, so callers
     * cannot tell the two cases apart.
     */
    fun find(workspaceId: WorkspaceId): TeamPrincipalProfile? =
        queries.selectProfile(workspaceId.value).executeAsOneOrNull()?.toDomainOrNull()

    fun all(): List<TeamPrincipalProfile> =
        queries.selectAllProfiles().executeAsList().mapNotNull { it.toDomainOrNull() }

    /**
     * Picks the first mapped profile, in query order, whose state is not REMOVED. For example, if
     * a REMOVED and an EFFECTIVE profile share the organization, the EFFECTIVE one is returned. If
     * every profile is REMOVED, the result is null.
     */
    fun findLiveByOrganization(organizationId: OrganizationId): TeamPrincipalProfile? =
        queries.selectProfilesByOrganization(organizationId.value)
            .executeAsList()
            .mapNotNull { it.toDomainOrNull() }
            .firstOrNull { it.effectiveState != EffectiveTeamState.REMOVED }

    suspend fun upsert(profile: TeamPrincipalProfile) {
        writeLock.withWriteLock {
            writeProfile(profile)
        }
    }

    /**
     * Takes no lock itself and is for callers that already hold writeLock. Calling it without the
     * lock skips the serialization that upsert provides.
     */
    fun writeProfileHoldingLock(profile: TeamPrincipalProfile) = writeProfile(profile)

    /**
     * Changes only effective_state and updated_at, leaving the other columns as stored.
     */
    suspend fun setState(workspaceId: WorkspaceId, state: EffectiveTeamState) {
        writeLock.withWriteLock {
            queries.setEffectiveState(
                effective_state = state.name,
                updated_at = clock.instant(),
                workspace_id = workspaceId.value,
            )
        }
    }

    suspend fun setWorkspaceState(workspaceId: WorkspaceId, state: TeamWorkspaceState) {
        writeLock.withWriteLock {
            queries.setWorkspaceState(
                workspace_state = state.name,
                updated_at = clock.instant(),
                workspace_id = workspaceId.value,
            )
        }
    }

    /**
     * Writes both states and the timestamp through one query call instead of two separate locked
     * updates.
     */
    suspend fun setActivationState(
        workspaceId: WorkspaceId,
        effectiveState: EffectiveTeamState,
        workspaceState: TeamWorkspaceState,
    ) {
        writeLock.withWriteLock {
            queries.setActivationState(
                effective_state = effectiveState.name,
                workspace_state = workspaceState.name,
                updated_at = clock.instant(),
                workspace_id = workspaceId.value,
            )
        }
    }

    suspend fun activateCoordinator(workspaceId: WorkspaceId, syncSpaceId: SyncSpaceId) {
        writeLock.withWriteLock {
            // The transaction makes the profile update and the participation upsert commit
            // together or not at all.
            database.transaction {
                // Uses literal state strings instead of enum .name as the other setters do, so
                // these values must match what fromStorage reads back.
                queries.setActivationState(
                    effective_state = "EFFECTIVE",
                    workspace_state = "ACTIVE",
                    updated_at = clock.instant(),
                    workspace_id = workspaceId.value,
                )
                // Calls clock.instant() again, so saved_at can differ slightly from the profile's
                // updated_at.
                database.syncProfileQueries.upsertParticipation(
                    workspace_id = workspaceId.value,
                    mode = "ENABLED",
                    sync_space_id = syncSpaceId.value,
                    personal_identity_id = null,
                    authorization_state = "ALLOWED",
                    saved_at = clock.instant(),
                )
            }
        }
    }

    /**
     * Ignores profile.updatedAt and stores the current clock time instead, so a round trip through
     * upsert changes that field.
     */
    private fun writeProfile(profile: TeamPrincipalProfile) {
        queries.upsertProfile(
            workspace_id = profile.workspaceId.value,
            principal_id = profile.principalId.value,
            organization_id = profile.organizationId.value,
            sync_space_id = profile.syncSpaceId?.value,
            provider = profile.provider,
            provider_environment = profile.providerEnvironment,
            external_subject_ref = profile.externalSubjectRef,
            session_alias = profile.sessionAlias,
            effective_state = profile.effectiveState.name,
            updated_at = clock.instant(),
            membership_version = profile.membershipVersion,
            device_authorization_version = profile.deviceAuthorizationVersion,
            workspace_state = profile.workspaceState.name,
            provider_organization_ref = profile.providerOrganizationRef,
        )
    }

    /**
     * Removes only the profile row. The sync participation written by activateCoordinator is left
     * in place.
     */
    suspend fun delete(workspaceId: WorkspaceId) {
        writeLock.withWriteLock {
            queries.deleteProfile(workspaceId.value)
        }
    }

    // Rows missing any identity field are skipped rather than mapped.
    private fun Team_principal_profile.toDomainOrNull(): TeamPrincipalProfile? {
        // workspace_id is not checked for blank values. The state columns are decoded by the
        // enums' fromStorage, so any stored string goes through that mapping.
        if (principal_id.isBlank() || organization_id.isBlank() || external_subject_ref.isBlank()) return null
        return TeamPrincipalProfile(
            workspaceId = WorkspaceId(workspace_id),
            principalId = PrincipalId(principal_id),
            organizationId = OrganizationId(organization_id),
            syncSpaceId = sync_space_id?.let(::SyncSpaceId),
            provider = provider,
            providerEnvironment = provider_environment,
            externalSubjectRef = external_subject_ref,
            sessionAlias = session_alias,
            effectiveState = EffectiveTeamState.fromStorage(effective_state),
            updatedAt = updated_at,
            membershipVersion = membership_version,
            deviceAuthorizationVersion = device_authorization_version,
            workspaceState = TeamWorkspaceState.fromStorage(workspace_state),
            providerOrganizationRef = provider_organization_ref,
        )
    }
}
