package com.dordatro.desktop.app.navigation

/**
 * Sections of the team workspace.
 */
enum class TeamSection {
    /**
     * Declaration order fixes each ordinal and the order of entries.
     */
    OVERVIEW,
    MEMBERS,
    BRAINS,
    DEVICES,
    AI_POLICY,
    AUDIT,
    RECOVERY,
    BILLING,
}
