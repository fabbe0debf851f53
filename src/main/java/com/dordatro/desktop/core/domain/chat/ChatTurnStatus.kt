package com.dordatro.desktop.core.domain.chat

/** Lifecycle of a single turn. */
enum class ChatTurnStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED,
}
