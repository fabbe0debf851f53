package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One fragment of a prior-thread window. Every fragment carries [turnsBack], its
 * round distance from the anchor (0 = the anchor round).
 *
 * [messageId] is @Transient and is not serialized.
 */
@Serializable
data class PriorFragment(
    val role: ChatRole,
    val text: String,
    val turnsBack: Int,
    @Transient val messageId: ChatMessageId? = null,
)
