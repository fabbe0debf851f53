/*
 * For each selected workspace, dismisses run prompts outside it, drops stale excerpts, then
 * initializes its scope selection, in that order.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.workspace.Workspace

import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceSelectionCollector(private val viewModel: AskViewModel) : FlowCollector<Workspace> {
    override suspend fun emit(workspace: Workspace) {
        viewModel.dismissRunPromptsOutside(workspace.id)
        viewModel.dropStaleExcerpts(workspace.id)
        viewModel.initializeScopeSelection(workspace.id)
    }
}
