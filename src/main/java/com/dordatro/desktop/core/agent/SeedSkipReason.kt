package com.dordatro.desktop.core.agent

/** Why a seed did not produce a block. */
enum class SeedSkipReason {
    MODE,

    NO_SCOPE,

    NEEDS_CLARIFICATION,

    NO_PASSAGES,

    TOOL_FAILED,

    THREAD_ANAPHOR,

    THREAD_LITERAL_OFF,

    OMITTED_FRAGMENT,
}
