package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess

/** Thrown when a workspace mutation is attempted while the lifecycle gate denies it. */
@StabilityInferred(parameters = 0)
class WorkspaceMutationFrozenException(
    val workspaceId: WorkspaceId,
    val access: TeamLifecycleAccess,
) : IllegalStateException("Workspace mutations are frozen: ${access.name}")
