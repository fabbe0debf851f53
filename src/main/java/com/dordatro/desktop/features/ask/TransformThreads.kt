/*
 * Streams the active workspace's chat threads together with per-thread cited-source counts and
 * latest answer previews, as one triple.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.workspace.Workspace
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun AskViewModel.transformThreads(
    collector: FlowCollector<Triple<List<ChatThread>, Map<ChatThreadId, Int>, Map<ChatThreadId, String>>>,
    activeWorkspace: Workspace,
) {
    // Each combine waits for both sides to emit once, then re-emits with the latest of each
    // whenever either changes; the previews source takes no workspace id.
    collector.emitAll(
        chatRepository.observeThreads(activeWorkspace.id).combine(
            chatRepository.observeCitedSourceCounts(activeWorkspace.id),
        ) { list, counts -> list to counts }
            .combine(
                chatRepository.observeLatestAnswerPreviews(),
            ) { (list, counts), previews -> Triple(list, counts, previews) },
    )
}
