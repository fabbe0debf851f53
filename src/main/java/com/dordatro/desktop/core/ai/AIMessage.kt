package com.dordatro.desktop.core.ai

/** One message of a chat request: who wrote it and its text. */
data class AIMessage(
    val role: AIMessageRole,
    val content: String,
)
