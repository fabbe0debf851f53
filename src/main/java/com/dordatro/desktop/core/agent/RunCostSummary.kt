package com.dordatro.desktop.core.agent

/**
 * Per-run token and byte accounting.
 */
data class RunCostSummary(
    val turns: Int,
    val estimatedInputTokens: Long,
    val reportedPromptTokens: Long,
    val cachedPromptTokens: Long,
    val outputTokens: Long,
    val discardedTextBytes: Long,
    val compactionBytesFreed: Long,
    val schemaBytes: Long,
    val findingsBytes: Long,
    val historyBytes: Long,
    val seedBytes: Long,
    val toolCalls: Int,
    val failedToolCalls: Int,
    val observationsDelivered: Int,
) {
    // Share of reported prompt tokens that were cached; 0 when none were reported.
    val cacheHitRatio: Double get() = if (reportedPromptTokens == 0L) 0.0 else cachedPromptTokens.toDouble() / reportedPromptTokens
}
