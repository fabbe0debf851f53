/*
 * Streams a workspace's brains together with per-brain document counts into a collector, pairing
 * the latest value of each source every time either one changes.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.data.document.observeDocumentCountsByBrainOrUnknown
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.workspace.Workspace

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Suspends until the combined flow completes, and nothing is emitted until both repository flows
 * have produced a first value.
 */
internal suspend fun BrainViewModel.collectBrains(
    collector: FlowCollector<Pair<List<BrainListItem>, Map<BrainId, BrainDocumentCounts>?>>,
    workspace: Workspace,
) = collector.emitAll(
    combine(
        brainRepositoryFor(workspace.id)
            .observeBrains(workspace.id)
            .mapToBrainList(workspace, this),
        documentRepositoryFor(workspace.id).observeDocumentCountsByBrainOrUnknown(),
    ) { brains, counts -> brains to counts },
)
