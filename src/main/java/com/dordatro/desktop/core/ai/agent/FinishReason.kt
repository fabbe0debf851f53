package com.dordatro.desktop.core.ai.agent

/** Why the model stopped producing a turn. */
enum class FinishReason {
    STOP,
    TOOL_CALLS,
    LENGTH,
    /**
     * Any stop reason not covered by the three above.
     */
    OTHER,
}
