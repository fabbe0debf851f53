/*
 * Adapts a flow of chat pin rows into domain pins: each row list that arrives is mapped in order
 * and passed on as one list to the wrapped downstream collector.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.database.workspace.Chat_pin
import kotlinx.coroutines.flow.FlowCollector

/** Maps chat pin rows to domain pins. */
class ChatPinsCollector(
    private val downstream: FlowCollector<List<ChatPin>>,
) : FlowCollector<List<Chat_pin>> {
    override suspend fun emit(value: List<Chat_pin>) {
        downstream.emit(
            value.map {
                // Rows hold no answer text, so the snippet is always left null here.
                ChatPin(
                    brainId = BrainId(it.brain_id),
                    threadId = ChatThreadId(it.thread_id),
                    pinnedAt = it.pinned_at,
                    answerSnippet = null,
                )
            },
        )
    }
}
