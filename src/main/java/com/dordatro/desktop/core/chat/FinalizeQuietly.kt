package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** Best-effort finalization: a failure of [finalize] is logged, never surfaced. */
internal suspend fun SendChatMessageUseCase.finalizeQuietly(
    finalize: suspend (ChatTurnId) -> Unit,
    turnId: ChatTurnId,
) {
    try {
        finalize(turnId)
    } catch (e: Exception) {
        // CancellationException is an Exception too, so cancellation here is logged, not rethrown;
        // only the class name is logged.
        logger.warn(
            "chat_turn_finalize_failed",
            "turnId" to turnId.value, "cause" to e::class.simpleName,
        )
    }
}
