package com.dordatro.desktop.core.settings

/**
 * Operating mode of the turn planner.
 */
enum class TurnPlannerMode {
    /**
     * Reordering these constants changes each one's ordinal and compareTo result.
     */
    OFF,

    SHADOW,

    ACTIVE,

    FALLBACK_ONLY,
}
