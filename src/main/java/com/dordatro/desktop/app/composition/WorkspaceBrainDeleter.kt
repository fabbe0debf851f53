/*
 * Deletes a brain after checking the workspace kind on every call: anything other than "TEAM" goes
 * to the workspace's delete use case, while team workspaces need admin team components built with
 * the stored scope.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.domain.brain.BrainError
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.ingestion.DeleteBrainUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Deletes a brain in the workspace. Personal workspaces use [DeleteBrainUseCase];
 * team workspaces delete through the team components. Without those it does NOT
 * fall back to personal — it refuses.
 */
internal class WorkspaceBrainDeleter(
    private val dependencies: AppDependencies,
    private val workspaceId: WorkspaceId,
    private val scope: CoroutineScope,
) : BrainDeleter {
    override suspend fun delete(brainId: BrainId) {
        // The kind lookup runs on the IO dispatcher rather than the caller's.
        val isTeam = withContext(dependencies.ioDispatcher) {
            dependencies.workspaceKind(workspaceId) == "TEAM"
        }
        if (!isTeam) {
            return dependencies.deleteBrainUseCase(workspaceId).delete(brainId)
        }
        val components = dependencies.teamComponentsForAdmin(workspaceId, scope)
        // With no admin team components, it logs the refusal and throws a persistence failure
        // rather than deleting the brain as a personal one.
        if (components == null) {
            dependencies.logger.warn(
                "team_brain_delete_refused",
                "brainId" to brainId.value,
                "code" to "NO_TEAM_GRAPH",
            )
            throw BrainException(BrainError.PersistenceFailure)
        }
        return components.brainDeletion(dependencies.logger).delete(brainId)
    }
}
