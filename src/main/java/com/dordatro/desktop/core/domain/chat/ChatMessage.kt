package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import java.time.Instant

/** One stored message of a chat thread, written as part of a turn. */
data class ChatMessage(
    val id: ChatMessageId,
    val threadId: ChatThreadId,
    val turnId: ChatTurnId,
    val role: ChatRole,
    val content: String,
    val createdAt: Instant,
)
