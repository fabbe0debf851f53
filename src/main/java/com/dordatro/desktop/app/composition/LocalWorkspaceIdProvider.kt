package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** The id of the local workspace, created if it does not exist yet. */
internal class LocalWorkspaceIdProvider(
    private val dependencies: AppDependencies,
) : suspend () -> WorkspaceId {
    /**
     * Each call may create the local workspace as a side effect; only its id is returned.
     */
    override suspend fun invoke(): WorkspaceId = dependencies.workspaceRepository.getOrCreateLocalWorkspace().id
}
