/*
 * Calls leaveLockedTeam for each workspace id the flow emits, suspending until the flow completes.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import kotlinx.coroutines.flow.Flow

internal suspend fun AppShellViewModel.watchLockedTeams(locked: Flow<WorkspaceId>) {
    locked.collect { workspaceId -> leaveLockedTeam(workspaceId) }
}
