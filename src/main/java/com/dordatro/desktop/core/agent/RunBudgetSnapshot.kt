/*
 * Holds one immutable reading of run usage: turn and tool-call counts, token tallies, byte sizes
 * and elapsed milliseconds, compared field by field as a data class.
 */
package com.dordatro.desktop.core.agent

data class RunBudgetSnapshot(
    val modelTurns: Int,
    val domainToolCalls: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val reportedPromptTokens: Long,
    val reportedCompletionTokens: Long,
    val cachedPromptTokens: Long,
    val observationBytes: Long,
    val ledgerBytes: Long,
    val runStateBytes: Long,
    val elapsedMillis: Long,
)
