package com.dordatro.desktop.core.domain.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason
import kotlinx.coroutines.flow.StateFlow

interface WorkspaceSession {
    /**
     * A StateFlow always holds a value, so some workspace is always active.
     */
    val activeWorkspace: StateFlow<Workspace>
    suspend fun switchTo(id: WorkspaceId)

    // Returns the lock reason for the given workspace, or null if it is accessible.
    fun lockReason(id: WorkspaceId): TeamLockReason? = null
}
