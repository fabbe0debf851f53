/*
 * Streams the messages of the selected chat thread, or a single empty list when no thread is
 * selected.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

internal suspend fun AskViewModel.transformMessages(
    collector: FlowCollector<List<ChatMessageWithCitations>?>,
    threadId: ChatThreadId?,
) {
    // null marks the messages of a selected thread as not loaded yet
    val flow: Flow<List<ChatMessageWithCitations>?> = threadId
        ?.let { chatRepository.observeMessages(it) }
        ?.map<List<ChatMessageWithCitations>, List<ChatMessageWithCitations>?> { it }
        ?.onStart { emit(null) }
        ?: flowOf(emptyList())
    // With no thread the collector receives an empty list rather than null, so having no selection
    // reads as loaded and empty.
    collector.emitAll(flow)
}
