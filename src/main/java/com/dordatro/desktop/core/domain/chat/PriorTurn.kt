/*
 * Carries one earlier chat turn with its status and citations; the category and either message may
 * be absent.
 */
package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId

data class PriorTurn(
    val turnId: ChatTurnId,
    val status: ChatTurnStatus,
    val answerCategory: AnswerCategory?,
    val user: ChatMessage?,
    val assistant: ChatMessage?,
    val citations: List<MessageCitation>,
) {
}
