package com.dordatro.desktop.core.domain.chat

/** A message with its citations (in ordinal order) and its stored presentation, if any. */
data class ChatMessageWithCitations(
    val message: ChatMessage,
    val citations: List<MessageCitation>,
    val presentation: AnswerPresentation? = null,
)
