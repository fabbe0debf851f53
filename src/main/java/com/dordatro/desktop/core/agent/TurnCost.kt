package com.dordatro.desktop.core.agent

/** Token counts for one model turn: estimated and, where available, reported by the model. */
data class TurnCost(
    val ordinal: Int, val kind: TurnKind, val estimatedInputTokens: Long,
    val reportedPromptTokens: Long?, val cachedPromptTokens: Long?, val reportedOutputTokens: Long?,
    val outputEstimateTokens: Long,
)
