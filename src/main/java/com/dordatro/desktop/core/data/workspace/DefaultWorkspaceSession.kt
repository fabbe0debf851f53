package com.dordatro.desktop.core.data.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceLockedException
import com.dordatro.desktop.core.domain.workspace.WorkspaceNotFoundException
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Default [WorkspaceSession].
 *
 * [switchTo] makes the workspace with the given id active, failing when it does not exist and
 * vetoing locked workspaces via the [lockReasonOf] verdict.
 */
class DefaultWorkspaceSession(
    private val workspaceRepository: WorkspaceRepository,
    initial: Workspace,
    private val logger: Logger,
    private val lockReasonOf: (WorkspaceId) -> TeamLockReason? = { null },
) : WorkspaceSession {

    private val active = MutableStateFlow(initial)
    override val activeWorkspace: StateFlow<Workspace> = active.asStateFlow()

    /** Delegates to the [lockReasonOf] verdict; `null` means the workspace is not locked. */
    override fun lockReason(id: WorkspaceId): TeamLockReason? = lockReasonOf(id)

    override suspend fun switchTo(id: WorkspaceId) {
        // Re-selecting the active id returns before lookup and lock check, so it succeeds silently
        // even if that workspace is now locked or gone.
        if (active.value.id == id) return
        val workspace = workspaceRepository.getWorkspace(id)
            ?: throw WorkspaceNotFoundException(id)
        // Runs after the lookup, so a missing id reports not-found even if locked.
        lockReasonOf(id)?.let { reason ->
            logger.info("workspace_switch_locked", "reason" to reason.name)
            throw WorkspaceLockedException(id, reason)
        }
        // Set only after both checks, so a failed switch leaves the active workspace unchanged.
        active.value = workspace
        logger.info("workspace_switched", "type" to workspace.type.name)
    }
}
