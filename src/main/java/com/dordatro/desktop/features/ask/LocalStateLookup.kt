package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace

/**
 * Looks up the per-workspace [AskViewModel.LocalState] for the given
 * [Workspace]. Defaults to an empty [AskViewModel.LocalState] when the map
 * doesn't carry one.
 */
internal object LocalStateLookup {
    /**
     * A missing entry yields a new default LocalState on each call. That default is never stored
     * in the map.
     */
    operator fun invoke(
        workspace: Workspace,
        localStates: Map<WorkspaceId, AskViewModel.LocalState>,
    ): AskViewModel.LocalState = localStates[workspace.id] ?: AskViewModel.LocalState()
}
