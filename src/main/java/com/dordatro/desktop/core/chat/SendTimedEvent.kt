package com.dordatro.desktop.core.chat

import kotlinx.coroutines.channels.ProducerScope

/** Forwards step timings to the event stream as they are. */
internal suspend fun ProducerScope<SendChatEvent>.sendTimedEvent(
    it: SendChatEvent.Timed,
) = send(it)
