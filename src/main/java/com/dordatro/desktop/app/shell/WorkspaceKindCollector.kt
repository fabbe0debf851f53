package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.reporting.ReportContext
import kotlinx.coroutines.flow.FlowCollector

/** Feeds usage reporting: when the workspace loads, tag its `workspace.kind` label (never its id). */
internal class WorkspaceKindCollector(private val viewModel: AppShellViewModel) : FlowCollector<Workspace> {
    override suspend fun emit(workspace: Workspace) {
        // lowercase() is locale-invariant, so the label stays the same under any system locale.
        viewModel.usage.label(ReportContext.Label.WORKSPACE_KIND, workspace.type.name.lowercase())
    }
}
