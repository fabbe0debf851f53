/*
 * Reads and writes the sync profile row of the one workspace fixed at construction, stored in the
 * global database. Reads use selectProfile and turn exceptions into defaults. Writes let
 * exceptions escape and stamp each change with the injected clock's instant.
 * setRecoveryAcknowledged uses both paths: it re-reads the mode without a fallback and writes it
 * back before recording the acknowledgement.
 */
package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncProfile
import com.dordatro.desktop.core.domain.sync.SyncSpaceDeviceState
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.SyncProfileQueries
import java.time.Clock

/**
 * [SyncProfileRepository] backed by the global database, scoped to the
 * profile row of a single workspace.
 */
class SqlDelightSyncProfileRepository(
    private val database: GlobalDatabase,
    private val clock: Clock,
    override val workspaceId: WorkspaceId,
) : SyncProfileRepository {

    private val queries: SyncProfileQueries
        get() = database.syncProfileQueries

    // Read failures are reported as "no profile".
    override fun current(): SyncProfile? =
        try {
            queries.selectProfile(workspaceId.value).executeAsOneOrNull()?.let { row ->
                SyncProfile(
                    workspaceId = WorkspaceId(row.workspace_id),
                    syncSpaceId = row.sync_space_id?.let(::SyncSpaceId),
                    personalIdentityId = row.personal_identity_id?.let(::PersonalIdentityId),
                    mode = SyncMode.fromStorage(row.mode),
                    authorization = SyncSpaceDeviceState.fromStorage(row.authorization_state),
                )
            }
        } catch (e: Exception) {
            // Reached only on an exception; a missing row already gives null above, so callers see
            // the two cases alike.
            null
        }

    override fun currentMode(): SyncMode =
        try {
            SyncMode.fromStorage(queries.selectProfile(workspaceId.value).executeAsOneOrNull()?.mode)
        } catch (e: Exception) {
            // Only used when the read throws; a missing row instead passes null to fromStorage.
            SyncMode.LOCAL_ONLY
        }

    override fun authorizationState(): SyncSpaceDeviceState =
        try {
            SyncSpaceDeviceState.fromStorage(
                queries.selectProfile(workspaceId.value).executeAsOneOrNull()?.authorization_state
            )
        } catch (e: Exception) {
            // A read exception reports PENDING instead of propagating.
            SyncSpaceDeviceState.PENDING
        }

    override fun setMode(mode: SyncMode) {
        // Stores the constant's name as text, so renaming a SyncMode constant changes what is
        // written.
        queries.upsertMode(workspaceId.value, mode.name, clock.instant())
    }

    override fun setAuthorization(state: SyncSpaceDeviceState) {
        // These positional arguments put the workspace id last, unlike upsertMode, to follow this
        // query's parameter order.
        queries.setAuthorizationState(state.name, clock.instant(), workspaceId.value)
    }

    override fun upsertParticipation(
        syncSpaceId: SyncSpaceId?,
        personalIdentityId: PersonalIdentityId?,
        mode: SyncMode,
        authorization: SyncSpaceDeviceState,
    ) {
        // Null ids are written as null columns, and all values share one saved_at instant.
        queries.upsertParticipation(
            workspace_id = workspaceId.value,
            mode = mode.name,
            sync_space_id = syncSpaceId?.value,
            personal_identity_id = personalIdentityId?.value,
            authorization_state = authorization.name,
            saved_at = clock.instant(),
        )
    }

    override fun setRecoveryAcknowledged() {
        // Re-writes the current mode before stamping the acknowledgement.
        val now = clock.instant()
        // Read directly so that a read failure propagates instead of re-writing LOCAL_ONLY.
        val mode = SyncMode.fromStorage(queries.selectProfile(workspaceId.value).executeAsOneOrNull()?.mode)
        queries.upsertMode(workspaceId.value, mode.name, now)
        // One instant fills both timestamp parameters and matches the mode write just above.
        queries.setRecoveryAcknowledged(now, now, workspaceId.value)
    }
}
