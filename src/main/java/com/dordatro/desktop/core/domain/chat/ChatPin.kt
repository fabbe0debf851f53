package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import java.time.Instant

/** A chat thread pinned on a brain's page. */
data class ChatPin(
    val brainId: BrainId,
    val threadId: ChatThreadId,
    val pinnedAt: Instant? = null,
    val answerSnippet: String? = null,
)
