package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.pii.PiiAliases

/**
 * Structural fingerprint of one answer. Each channel is counted on its
 * own and never folded into a single number.
 *
 * All counts are a single pass over the text each.
 */
data class AnswerShape(
    /** Body length. */
    val chars: Int,
    val lineBreaks: Int,
    /** Mid-line block markers, as counted by [FlattenedBlocks]. */
    val midLineBlockMarkers: Int,
    /** Evidence-run IDs (`[rXXXXXX]`). */
    val runIds: Int,
    /** Matches of [PiiAliases.PLACEHOLDER]. */
    val placeholders: Int,
) {
    companion object {
        /**
         * Empty input yields all zeros. chars counts UTF-16 units, and only '\n' counts as a line
         * break, so "\r\n" counts once. For example, "[rab12]\n" gives chars 8, lineBreaks 1,
         * runIds 1.
         */
        fun of(answer: String): AnswerShape = AnswerShape(
            chars = answer.length,
            lineBreaks = answer.count { it == '\n' },
            midLineBlockMarkers = FlattenedBlocks.count(answer),
            runIds = RUN_ID_MARKER.findAll(answer).count(),
            placeholders = PiiAliases.PLACEHOLDER.findAll(answer).count(),
        )

        /** Strict [runIds] shape: `r` followed by 4 to 11 lowercase
         *  letters or digits, in square brackets. */
        @Suppress("MaxLineLength")
        private val RUN_ID_MARKER = Regex("""\[r[0-9a-z]{4,11}]""")
    }
}
