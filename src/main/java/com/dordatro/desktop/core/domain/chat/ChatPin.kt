package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import java.time.Instant

/**
 * A chat thread pinned on a brain's page. The pinned-threads view also carries the thread's
 * label, its last activity, whether the pin came from another brain of its scope and whether the
 * thread is missing.
 */
data class ChatPin(
    val brainId: BrainId,
    val threadId: ChatThreadId,
    val pinnedAt: Instant? = null,
    val answerSnippet: String? = null,
    val label: String? = null,
    val lastActivityAt: Instant? = null,
    val inherited: Boolean = false,
    val missing: Boolean = false,
)
