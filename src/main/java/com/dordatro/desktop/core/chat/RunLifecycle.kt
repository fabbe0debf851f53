package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Runs before a lifecycle transition of [workspaceId] for the given [reason].
 */
interface RunLifecycle {
    /**
     * It suspends, so a caller can await it before continuing the transition.
     */
    suspend fun beforeTransition(
        workspaceId: WorkspaceId,
        reason: LifecycleCancelReason,
    )
}
