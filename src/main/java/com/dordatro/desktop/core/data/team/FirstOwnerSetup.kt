package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * First-owner bootstrap result: the created workspace, its organization and sync-space, and the
 * recovery key version.
 */
class FirstOwnerSetup(
    val workspaceId: WorkspaceId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val recoveryKeyVersion: Long,
)
