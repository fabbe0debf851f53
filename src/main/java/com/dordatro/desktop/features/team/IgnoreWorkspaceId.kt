package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Workspace callback that does nothing. */
internal object IgnoreWorkspaceId : (WorkspaceId) -> Unit {
    /**
     * Discards every workspace id; fits wherever a callback is required but unused.
     */
    override fun invoke(id: WorkspaceId) = Unit
}
