package com.dordatro.desktop.core.ai.agent

/**
 * Equality covers every flag, so capabilities differing in one flag compare unequal.
 */
data class ModelCapabilities(
    val nativeToolUse: Boolean,
    val parallelToolCalls: Boolean,
    val strictFinishSchema: Boolean,
    /** Advertises the rich presentation tools for the turn; off unless set. */
    val richPresentation: Boolean = false,
)
