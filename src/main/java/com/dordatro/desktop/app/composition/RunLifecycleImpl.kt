package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RunLifecycle
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Before a binding transition: cancels the workspace's live run and
 *  advances its lifecycle epoch. Does nothing for a workspace without
 *  chat components. */
class RunLifecycleImpl(private val appDependencies: AppDependencies) : RunLifecycle {
    override suspend fun beforeTransition(workspaceId: WorkspaceId, reason: LifecycleCancelReason) {
        // A workspace without chat components has no run to cancel or epoch to advance, so
        // returning early is normal.
        val components = appDependencies.chatComponentsByWorkspace[workspaceId] ?: return
        components.runGovernor.cancelForLifecycle(reason)
        // Advanced only after the cancel has been issued.
        components.lifecycleEpoch.advance()
    }
}
