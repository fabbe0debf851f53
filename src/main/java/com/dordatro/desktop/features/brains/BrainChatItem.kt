package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.ChatThreadId

import java.time.Instant

/** One row in a brain's thread list. */
data class BrainChatItem(
    val id: ChatThreadId,
    val title: String,
    val preview: String?,
    val updatedAt: Instant?,
)
