/*
 * Tags a brain-list flow with one workspace. Collecting it collects the upstream through
 * BrainsWithWorkspaceCollector, which emits each list paired with that workspace's id.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BrainsWithWorkspaceFlow(
    private val upstream: Flow<List<Brain>>,
    private val workspace: Workspace,
) : Flow<Pair<WorkspaceId, List<Brain>>> {
    /**
     * Nothing runs until this is called, and each call starts its own collection of the upstream.
     */
    override suspend fun collect(collector: FlowCollector<Pair<WorkspaceId, List<Brain>>>) {
        upstream.collect(BrainsWithWorkspaceCollector(collector, workspace))
    }
}
