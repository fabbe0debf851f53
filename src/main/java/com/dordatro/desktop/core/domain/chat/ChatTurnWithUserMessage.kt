package com.dordatro.desktop.core.domain.chat

/**
 * A [turn] together with the user-side message of that turn.
 */
data class ChatTurnWithUserMessage(
    val turn: ChatTurn,
    val userMessage: ChatMessage,
)
