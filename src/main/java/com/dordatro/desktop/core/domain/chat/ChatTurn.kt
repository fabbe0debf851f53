package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import java.time.Instant

/**
 * One question/answer turn within a chat thread.
 *
 * [answerCategory], [manifestHash], [choiceSetHandle] and [answerCheck] are
 * optional and default to null.
 */
data class ChatTurn(
    val id: ChatTurnId,
    val threadId: ChatThreadId,
    val scope: AgentKnowledgeScope,
    val status: ChatTurnStatus,
    val createdAt: Instant,
    val completedAt: Instant?,
    val answerCategory: AnswerCategory? = null,
    val manifestHash: String? = null,
    /** Stored as an opaque handle string. */
    val choiceSetHandle: String? = null,
    val answerCheck: AnswerCheck? = null,
)
