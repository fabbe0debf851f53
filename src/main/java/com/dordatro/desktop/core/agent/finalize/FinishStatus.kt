package com.dordatro.desktop.core.agent.finalize

/**
 * Constant names are the wire values, so renaming one changes the protocol.
 */
enum class FinishStatus {
    ANSWERED,
    PARTIAL,
    INSUFFICIENT_EVIDENCE,

    /** A model-proposed clarification branch. */
    NEEDS_INPUT,
}
