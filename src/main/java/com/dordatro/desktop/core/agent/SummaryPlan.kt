package com.dordatro.desktop.core.agent

/**
 * The planner's output: tier, the tokenizer-bound raw estimate and the
 * threshold it was compared against, the readability split and the
 * targeted raw-read limit.
 */
data class SummaryPlan(
    val tier: SummaryTier,
    val rawTokens: Long,
    val fullReadThresholdTokens: Long,
    val readableUnits: Int,
    val unreadableUnits: Int,
    val maxTargetedUnits: Int,
) {
    /**
     * The runtime hint describing how [sourceHandle] should be read for
     * this tier, followed by a disclosure line when units are unreadable.
     */
    fun runtimeHint(sourceHandle: String): String = buildString {
        // The threshold appears only in the PREVIEW_ASSISTED text, as does the targeted-unit
        // limit.
        val threshold = fullReadThresholdTokens
        // Adding a tier needs a branch here; the enum subject makes this when exhaustive.
        when (tier) {
            SummaryTier.FULL_READ -> append(
                "Source $sourceHandle has $readableUnits readable units " +
                    "(about $rawTokens tokens) and fits the evidence budget: read it in full before " +
                    "summarizing (read_source WHOLE with maxUnits 200, then continue " +
                    "with the cursor; small pages spend the turn budget); coverage can be complete.",
            )
            SummaryTier.PREVIEW_ASSISTED -> append(
                "Source $sourceHandle has $readableUnits readable units " +
                    "(about $rawTokens tokens), above the full-read threshold of $threshold: " +
                    "inspect structure and previews, raw-read the section-leading units and every " +
                    "critical candidate you use (at most $maxTargetedUnits units), and finish PARTIAL " +
                    "with coverage partial stating how many of $readableUnits units were read in " +
                    "full.",
            )
        }
        // The disclosure follows either tier's text; its leading space separates it from the
        // preceding sentence, and a count of 0 adds nothing.
        if (unreadableUnits > 0) {
            append(" $unreadableUnits units are unreadable and must be disclosed.")
        }
    }
}
