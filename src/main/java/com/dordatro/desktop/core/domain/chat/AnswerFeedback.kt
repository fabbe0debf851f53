package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.ChatMessageId

/** An immutable feedback fact for one message. */
data class AnswerFeedback(
    val messageId: ChatMessageId,
    val feedbackId: String,
    val rating: AnswerRating,
    val reason: FeedbackReason? = null,
)
