package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Settings for answer tables.
 * - [enabled]: toggle for the feature
 * - [filterFromRows]: row-count threshold, valid in 1..[MAX_FILTER_FROM_ROWS]
 * - [maxTableHeightDp]: maximum table height, valid in [MIN_HEIGHT_DP]..[MAX_HEIGHT_DP]
 * - [aiBlocks]: one of [AI_BLOCKS_MODES]
 */
@Serializable
data class AnswerTablesConfig(
    val enabled: Boolean = true,
    val filterFromRows: Int = 8,
    val maxTableHeightDp: Int = 360,
    val aiBlocks: String = AI_BLOCKS_CATALOG,
) {
    /**
     * Empty when all fields are in range; the defaults (8, 360, "catalog") pass.
     */
    fun validate(): List<ConfigError> = buildList {
        if (filterFromRows !in 1..MAX_FILTER_FROM_ROWS ||
            maxTableHeightDp !in MIN_HEIGHT_DP..MAX_HEIGHT_DP ||
            aiBlocks !in AI_BLOCKS_MODES
        ) {
            // One error covers all three fields, so callers cannot tell which bound failed.
            add(ConfigError.AnswerTablesBoundInvalid)
        }
    }

    companion object {
        const val AI_BLOCKS_CATALOG = "catalog"
        const val AI_BLOCKS_ON = "on"
        const val AI_BLOCKS_OFF = "off"
        /**
         * Matching is exact and case-sensitive, so "On" fails validation.
         */
        val AI_BLOCKS_MODES = setOf(AI_BLOCKS_CATALOG, AI_BLOCKS_ON, AI_BLOCKS_OFF)

        const val MAX_FILTER_FROM_ROWS = 1000
        const val MIN_HEIGHT_DP = 120
        const val MAX_HEIGHT_DP = 2000
    }
}
