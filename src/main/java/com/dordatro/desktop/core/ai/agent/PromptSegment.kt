package com.dordatro.desktop.core.ai.agent

/**
 * One ordered segment of the system prompt, optionally marked as a cache breakpoint.
 */
data class PromptSegment(
    val text: String,
    val cacheBreakpoint: Boolean = false,
)
