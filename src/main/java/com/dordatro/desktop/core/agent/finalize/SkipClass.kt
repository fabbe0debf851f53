package com.dordatro.desktop.core.agent.finalize

/** The class of a skippable final answer. */
enum class SkipClass {
    TRUSTED_LOCAL_PRODUCT,
    EXTRACTIVE_SINGLE_TARGET,
}
