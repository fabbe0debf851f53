package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.data.document.observeDocumentCountsByBrainOrUnknown
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Keeps the sidebar in sync with the active workspace and its pinned brains + per-brain document
 * counts. Restarts on each workspace change.
 */
internal suspend fun AppShellViewModel.workspaceBrainNavItems(
    collector: FlowCollector<List<BrainNavItem>>,
    workspace: Workspace,
) {
    // Counts keyed by brain id; null (unknown) until the DB Flow first emits or when no document
    // repository is available.
    val counts =
        documentRepositoryFor?.invoke(workspace.id)?.observeDocumentCountsByBrainOrUnknown()
            ?: flowOf(null)
    // combine waits for one value from each side; flowOf(null) emits once, so pinned brains still
    // drive updates. With counts {a: 3} and pinned a, b, a gets 3 and b gets EMPTY_BRAIN; with
    // null counts, both get null.
    collector.emitAll(
        brainRepositoryFor(workspace.id)
            .observePinnedBrains(workspace.id)
            .combine(counts) { pinned, byBrain ->
                pinned.map { b ->
                    BrainNavItem(
                        id = b.id,
                        name = b.name,
                        // null = unknown; a brain missing from loaded counts is empty
                        holdings = byBrain?.let { it[b.id] ?: AppShellViewModel.EMPTY_BRAIN },
                    )
                }
            },
    )
}
