/*
 * Adapts a flow of pinned-thread database rows into a flow of ChatPin lists. Each row list that
 * the source emits is mapped while a downstream collector is collecting.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.database.workspace.SelectPinnedThreads
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveChatPinsFlow(private val source: Flow<List<SelectPinnedThreads>>) : Flow<List<ChatPin>> {
    override suspend fun collect(collector: FlowCollector<List<ChatPin>>) {
        source.collect(
            object : FlowCollector<List<SelectPinnedThreads>> {
                override suspend fun emit(value: List<SelectPinnedThreads>) {
                    // A blank or null alias falls back to "New chat", and a null latest_message_at
                    // becomes Instant.EPOCH. A pin is inherited when its origin brain differs from
                    // the current scope brain, and missing is set to false for every row.
                    val pins = value.map { row ->
                        ChatPin(
                            brainId = BrainId(row.origin_brain_id),
                            threadId = ChatThreadId(row.thread_id),
                            label = row.thread_alias?.takeIf { it.isNotBlank() } ?: "New chat",
                            lastActivityAt = row.latest_message_at?.let(Instant::ofEpochMilli) ?: Instant.EPOCH,
                            inherited = row.origin_brain_id != row.current_scope_brain_id,
                            missing = false,
                        )
                    }
                    // Each source list gives exactly one emission, so an empty row list emits an
                    // empty pin list.
                    collector.emit(pins)
                }
            },
        )
    }
}
