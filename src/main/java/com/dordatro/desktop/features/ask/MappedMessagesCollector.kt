/*
 * Wraps a downstream collector and hands every emitted list of messages with citations to it
 * unchanged, in arrival order.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations

import kotlinx.coroutines.flow.FlowCollector

internal class MappedMessagesCollector(
    private val collector: FlowCollector<List<ChatMessageWithCitations>>,
) : FlowCollector<List<ChatMessageWithCitations>> {
    /**
     * Suspends until the downstream collector finishes with each value.
     */
    override suspend fun emit(value: List<ChatMessageWithCitations>) {
        collector.emit(value)
    }
}
