package com.dordatro.desktop.core.domain.chat

/**
 * Calendar-day bucket for grouping chat history by a thread's `updatedAt`.
 */
enum class ChatDayGroup {
    /**
     * Constants run from most recent to oldest.
     */
    TODAY,
    YESTERDAY,
    PREVIOUS_7_DAYS,
    EARLIER,
}
