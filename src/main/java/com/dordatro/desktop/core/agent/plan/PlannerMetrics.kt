package com.dordatro.desktop.core.agent.plan

/**
 * What one planner call cost: its wall time, the provider's token counts (null when the call
 * did not complete) and the size of the digest it was given.
 */
data class PlannerMetrics(
    val latencyMs: Long,
    val promptTokens: Long?,
    val cachedPromptTokens: Long?,
    val completionTokens: Long?,
    val digestChars: Int,
    val omissions: Int,
)
