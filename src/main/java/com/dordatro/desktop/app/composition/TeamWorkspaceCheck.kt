/*
 * Answers whether one fixed workspace is a team workspace, as a suspending function taking a
 * coroutine scope.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import kotlinx.coroutines.CoroutineScope

/** True when [workspaceId] is a TEAM workspace. */
private class TeamWorkspaceCheck(
    private val dependencies: AppDependencies,
    private val workspaceId: WorkspaceId,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The scope is unused; only an exact, case-sensitive match with "TEAM" returns true.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        dependencies.workspaceKind(workspaceId) == "TEAM"
}
