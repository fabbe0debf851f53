package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Bounds for the agent's chat-history and search-seed context, plus its
 * compaction knobs. Every field has a built-in default, so a missing
 * value falls back to it.
 */
@Serializable
data class AgentContextConfig(
    val historyMessages: Int = 4,
    val historyBytes: Int = 4_096,
    val seedSpans: Int = 6,
    val seedBytes: Int = 8_192,
    val runtimeBlockBytes: Int = 2_560,
    val compactionTriggerPercent: Int = 75,
    val historyExcerpt: Boolean = false,
    val historyExcerptMinChars: Int = 200,
    val latestAnswerBytes: Int = 16_384,
    val priorEvidence: Boolean = false,
) {
    /** Every size/count bound must be at least 1 and the trigger a percentage in 1..100. */
    fun validate(): List<ConfigError> = buildList {
        // The Boolean switches and the trigger percent are left out; the percent has its own range
        // below.
        val positive = listOf(
            historyMessages,
            historyBytes,
            seedSpans,
            seedBytes,
            runtimeBlockBytes,
            historyExcerptMinChars,
            latestAnswerBytes,
        )
        // Any number of bad bounds adds one AgentContextBoundInvalid, so the list is empty when
        // valid and never longer than one; historyBytes = 0 with trigger 101 still gives one
        // error.
        if (positive.any { it < 1 } || compactionTriggerPercent !in 1..MAX_PERCENT) {
            add(ConfigError.AgentContextBoundInvalid)
        }
    }

    companion object {
        const val MAX_PERCENT = 100
    }
}
