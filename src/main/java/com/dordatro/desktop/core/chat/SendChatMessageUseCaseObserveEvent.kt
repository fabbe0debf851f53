/*
 * Emits each execution event, then maps any terminal outcome to a timed event and passes it on.
 */
package com.dordatro.desktop.core.chat

internal suspend fun SendChatMessageUseCase.observeEvent(
    event: ChatExecutionEvent,
    emit: suspend (ChatExecutionEvent) -> Unit,
    terminal: (String) -> SendChatEvent.Timed?,
    timed: suspend (SendChatEvent.Timed) -> Unit,
) {
    emit(event)
    terminalOutcome(event)?.let(terminal)?.let { timed(it) }
}
