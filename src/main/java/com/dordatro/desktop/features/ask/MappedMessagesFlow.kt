/*
 * Wraps a message-list flow so that each collect runs the source through a
 * MappedMessagesCollector, which hands every list on unchanged.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MappedMessagesFlow(
    private val source: Flow<List<ChatMessageWithCitations>>,
) : Flow<List<ChatMessageWithCitations>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessageWithCitations>>) {
        // Every collect call starts a fresh collection of the source, because the wrapper keeps no
        // state.
        source.collect(MappedMessagesCollector(collector))
    }
}
