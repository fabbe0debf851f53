package com.dordatro.desktop.core.agent

/** Compaction levels, ordered by rank. */
enum class CompactionLevel(val rank: Int) {
    NONE(0),

    /**
     * Shares rank 1 with LIGHT, so rank comparisons treat them as equal.
     */
    NAVIGATION_DROPPED(1),

    LIGHT(1),

    METADATA_ONLY(2),

    RAW_DROPPED(3),
}
