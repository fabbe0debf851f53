package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncProfile
import com.dordatro.desktop.core.domain.sync.SyncSpaceDeviceState
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.SyncProfileQueries
import com.dordatro.desktop.database.global.Sync_profile

/**
 * [SyncProfileDirectory] backed by the global database.
 *
 * Maps the stored `Sync_profile` rows to domain [SyncProfile] values.
 */
class SqlDelightSyncProfileDirectory(
    private val database: GlobalDatabase,
) : SyncProfileDirectory {

    /**
     * A getter, not a stored field: each access fetches the query object from the database again.
     */
    private val queries: SyncProfileQueries
        get() = database.syncProfileQueries

    override fun listActiveProfiles(): List<SyncProfile> =
        queries.selectActiveProfiles().executeAsList().map { it.toDomain() }

    override fun listAllProfiles(): List<SyncProfile> =
        queries.selectAllProfiles().executeAsList().map { it.toDomain() }

    /**
     * Null id columns stay null in the domain value; mode and authorization text go through the
     * enums' fromStorage.
     */
    private fun Sync_profile.toDomain(): SyncProfile = SyncProfile(
        workspaceId = WorkspaceId(workspace_id),
        syncSpaceId = sync_space_id?.let(::SyncSpaceId),
        personalIdentityId = personal_identity_id?.let(::PersonalIdentityId),
        mode = SyncMode.fromStorage(mode),
        authorization = SyncSpaceDeviceState.fromStorage(authorization_state),
    )
}
