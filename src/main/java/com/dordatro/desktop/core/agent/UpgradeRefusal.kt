package com.dordatro.desktop.core.agent

/**
 * Why an upgrade was refused.
 */
enum class UpgradeRefusal {
    /** Already on the deepest tier. */
    ALREADY_DEEP,

    /** Evidence had already begun. */
    EVIDENCE_STARTED,
}
