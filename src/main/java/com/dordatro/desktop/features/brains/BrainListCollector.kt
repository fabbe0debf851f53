/*
 * Converts each brain list from an upstream flow into list items and forwards it downstream. It
 * asks the view model for each brain's role and key-change state only in team workspaces.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceType

/**
 * Maps `List<Brain>` → `List<BrainListItem>` with team permissions.
 */
internal class BrainListCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<List<BrainListItem>>,
    private val workspace: Workspace,
    private val viewModel: BrainViewModel,
) : kotlinx.coroutines.flow.FlowCollector<List<Brain>> {
    override suspend fun emit(value: List<Brain>) {
        val items = value.map { b ->
            val perms = when (workspace.type) {
                // In team workspaces, permissions come from the caller's role for this brain,
                // looked up by workspace id and brain id.
                WorkspaceType.TEAM -> BrainPermissions.forTeamRole(
                    viewModel.brainRoleFor(workspace.id, b.id),
                )
                // Non-team workspaces: no restrictions.
                else -> BrainPermissions.Unrestricted
            }
            // Key-change state is queried only for team workspaces; in any other workspace it is
            // false.
            val changing = when (workspace.type) {
                WorkspaceType.TEAM -> viewModel.brainKeyChangingFor(
                    workspace.id,
                    b.id,
                )
                else -> false
            }
            BrainListItem(
                id            = b.id,
                name          = b.name,
                isPinned      = b.isPinned,
                permissions   = perms,
                keyChanging   = changing,
                lastOpenedAt  = b.lastOpenedAt,
                createdAt     = b.createdAt,
            )
        }
        // Each upstream list produces exactly one downstream list of the same size and order, so
        // an empty list is forwarded as empty.
        downstream.emit(items)
    }
}
