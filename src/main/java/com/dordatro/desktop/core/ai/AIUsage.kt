package com.dordatro.desktop.core.ai

/**
 * Token usage reported by a provider for one generation. Any field may be
 * null when the provider doesn't report it.
 *
 * [promptMillis]/[completionMillis] are the time attributed to the prompt and completion phases,
 * when known.
 */
data class AIUsage(
    val promptTokens: Long?,
    val completionTokens: Long?,
    val promptMillis: Long? = null,
    val completionMillis: Long? = null,
)
