package com.dordatro.desktop.core.agent

/** The profile a run executes with. */
enum class RunProfileKind {

    /** The general profile. */
    STANDARD,

    /** The deep-source profile. */
    DEEP_SOURCE,
}
