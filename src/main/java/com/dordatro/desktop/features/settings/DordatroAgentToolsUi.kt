package com.dordatro.desktop.features.settings

/** The Agent-tools state as the Settings UI renders it. */
enum class DordatroAgentToolsUi {
    ON,

    UNAVAILABLE,

    UNKNOWN,
}
