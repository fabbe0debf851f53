package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import kotlinx.coroutines.withContext

/**
 * Per-call workspace-type lookup. Reports PERSONAL while no global handle is open;
 * otherwise reads the workspace kind on the IO dispatcher.
 */
internal class WorkspaceTypeLookup(
    private val appDependencies: AppDependencies,
) : suspend (WorkspaceId) -> WorkspaceType

{ 
    override suspend fun invoke(id: WorkspaceId): WorkspaceType

    {
    // Without a global handle, every id reports PERSONAL.
    if (appDependencies.globalHandle == null) {
        return WorkspaceType.PERSONAL
    }
    return withContext(appDependencies.ioDispatcher) {
        // valueOf throws IllegalArgumentException when the stored kind names no WorkspaceType
        // constant.
        WorkspaceType.valueOf(appDependencies.workspaceKind(id))
    }
}

}
