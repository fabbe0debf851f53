package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId

// Local, per-workspace sync profile.
data class SyncProfile(
    val workspaceId: WorkspaceId,
    val syncSpaceId: SyncSpaceId?,
    val personalIdentityId: PersonalIdentityId?,
    val mode: SyncMode,
    val authorization: SyncSpaceDeviceState,
)
