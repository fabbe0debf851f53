package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.sync.WorkspaceSyncManager
import kotlinx.coroutines.CoroutineScope

/** Runs one Team Brain sync for the workspace; a failure is only logged. */
internal class TeamBrainSyncRequest(
    private val owner: AppDependencies,
    private val manager: WorkspaceSyncManager,
    private val workspaceId: WorkspaceId,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any throwable from syncNow is caught here and logged by key only, without the exception
        // itself.
        runCatching { manager.syncNow(workspaceId) }
            .onFailure { owner.logger.warn("team_brain_sync_request_failed") }
    }
}
