package com.dordatro.desktop.core.chat

import kotlinx.coroutines.channels.ProducerScope

/** Wraps an engine event and forwards it to the event stream. */
internal suspend fun ProducerScope<SendChatEvent>.sendExecutionEvent(
    it: ChatExecutionEvent,
) = send(SendChatEvent.Execution(it))
