package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncProfile
import com.dordatro.desktop.core.domain.sync.SyncSpaceDeviceState

/**
 * Local sync profile of a single [workspaceId].
 */
interface SyncProfileRepository {
    /**
     * Every read and write on this repository is limited to this workspace's row.
     */
    val workspaceId: WorkspaceId
    /**
     * Null when no row exists; the database implementation also returns null on read failure.
     */
    fun current(): SyncProfile?
    fun currentMode(): SyncMode
    fun authorizationState(): SyncSpaceDeviceState
    /**
     * Changes only the mode. Use upsertParticipation to write several fields together.
     */
    fun setMode(mode: SyncMode)
    fun setAuthorization(state: SyncSpaceDeviceState)

    /**
     * Writes `syncSpaceId`, `personalIdentityId`, `mode` and the
     * authorization state together in one upsert.
     */
    fun upsertParticipation(
        syncSpaceId: SyncSpaceId?,
        personalIdentityId: PersonalIdentityId?,
        mode: SyncMode,
        authorization: SyncSpaceDeviceState,
    )

    /**
     * Marks the profile's recovery as acknowledged. Also re-writes the
     * current [SyncMode] before stamping the acknowledgement.
     */
    fun setRecoveryAcknowledged()
}
