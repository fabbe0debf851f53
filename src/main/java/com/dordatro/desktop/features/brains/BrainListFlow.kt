package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.brain.Brain
import com.dordatro.desktop.core.domain.workspace.Workspace

import kotlinx.coroutines.flow.Flow

/**
 * Observe brains in the current workspace, augmented with the caller's
 * effective permission on each. Outside team workspaces every permission
 * reads as `unrestricted`.
 */
internal class BrainListFlow(
    private val source: Flow<List<Brain>>,
    private val workspace: Workspace,
    private val viewModel: BrainViewModel,
) : Flow<List<BrainListItem>> {
    /**
     * Each collect subscribes to source again with a fresh collector. The workspace stays the one
     * given at construction.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<BrainListItem>>) {
        source.collect(
            BrainListCollector(
                downstream = collector,
                workspace = workspace,
                viewModel = viewModel,
            ),
        )
    }
}

/** Maps each brain list of this flow to its [BrainListItem]s through [BrainListFlow]. */
internal fun Flow<List<Brain>>.mapToBrainList(workspace: Workspace, viewModel: BrainViewModel): Flow<List<BrainListItem>> =
    BrainListFlow(this, workspace, viewModel)
