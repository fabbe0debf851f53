package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

/**
 * A chat thread of one workspace. [currentScope] is the coverage new questions start from; null
 * when the stored scope names no brain any more.
 */
data class ChatThread(
    val id: ChatThreadId,
    val workspaceId: WorkspaceId,
    val title: String,
    val currentScope: AgentKnowledgeScope?,
    val createdAt: Instant,
    val updatedAt: Instant,
)
