package com.dordatro.desktop.core.settings

/** Where a job shows up in the UI. */
enum class JobPlacement {
    /** Show on Home and in the Chat input box. */
    HOME_AND_CHAT,

    /** Show only in the Chat input box. */
    CHAT_ONLY,

    /** Don't show anywhere. */
    OFF
}
