/*
 * Exception holding a workspace id and lock reason, whose message includes the reason's enum name.
 */
package com.dordatro.desktop.core.domain.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason

class WorkspaceLockedException(
    val id: WorkspaceId,
    val reason: TeamLockReason,
) : Exception("workspace locked: ${reason.name}")
