/*
 * Holds the character limits for chunking and checks them when constructed, so an invalid
 * combination throws IllegalArgumentException.
 */
package com.dordatro.desktop.core.ingestion

data class ChunkingConfig(
    val targetChars: Int,
    val maxChars: Int,
    val overlapChars: Int,
) {
    init {
        require(targetChars > 0) { "targetChars must be positive" }
        require(maxChars >= targetChars) { "maxChars must be >= targetChars" }
        // The upper bound is exclusive: with targetChars 1600, overlap may range from 0 to 1599.
        require(overlapChars in 0 until targetChars) { "overlapChars must be in [0, targetChars)" }
    }

    companion object {
        /**
         * These defaults pass every check: 1600 > 0, 2400 >= 1600, and 240 lies in [0, 1600).
         */
        val V1 = ChunkingConfig(
            targetChars = 1_600,
            maxChars = 2_400,
            overlapChars = 240,
        )
    }
}
