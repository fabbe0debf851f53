package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Tunables for the planner-input digest that summarises recent chat turns
 * for the planner.
 */
@Serializable
data class PlannerDigestConfig(
    /** Latest N previous turns to include. */
    val turns: Int = 3,
    /** Final-answer cap for the latest turn (chars). */
    val latestAnswerChars: Int = 2000,
    /** Excerpt when a turn's answer is longer than this (chars). */
    val excerptThreshold: Int = 600,
    /** Leading chunk of an excerpted answer (chars). */
    val headChars: Int = 240,
    /** Trailing chunk of an excerpted answer (chars). */
    val tailChars: Int = 160,
    /** Compact-outline cap (chars). */
    val outlineChars: Int = 600,
    /** Total digest cap (chars). */
    val digestChars: Int = 5000,
) {
    /**
     * Plausibility check: every knob must be at least 1, and the head+tail
     * excerpt window must fit inside the threshold (otherwise the excerpt
     * isn't a compression).
     */
    fun isValid(): Boolean =
        listOf(turns, latestAnswerChars, excerptThreshold, headChars, tailChars, outlineChars, digestChars)
            .all { it >= 1 } && (headChars + tailChars) < excerptThreshold
}
