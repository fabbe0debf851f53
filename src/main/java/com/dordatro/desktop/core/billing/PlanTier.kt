package com.dordatro.desktop.core.billing

/** Paid plan tier. */
enum class PlanTier {
    /**
     * Declaration order fixes the ordinals and compareTo, so reordering changes any ordinal-based
     * comparison.
     */
    PERSONAL,
    PROFESSIONAL,
    TEAM
}
