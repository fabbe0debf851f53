/*
 * Models what a chat send reports as one sealed stream: acceptance of a turn, wrapped execution
 * events, and turn timing.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/**
 * Being sealed, `when` over these events can be exhaustive without an else branch.
 */
sealed interface SendChatEvent {
    data class Accepted(
        val threadId: ChatThreadId,
        val turnId: ChatTurnId,
        val threadCreated: Boolean,
    ) : SendChatEvent

    /**
     * Wraps a ChatExecutionEvent so it travels in this same stream.
     */
    data class Execution(val event: ChatExecutionEvent) : SendChatEvent

    /** Timing of a turn: milliseconds from send until it became visible. */
    data class Timed(
        val turnId: ChatTurnId,
        val sendToVisibleMs: Long,
        val modelRequests: Long?,
    ) : SendChatEvent
}
