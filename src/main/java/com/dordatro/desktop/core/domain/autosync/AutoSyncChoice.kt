package com.dordatro.desktop.core.domain.autosync

/**
 * The user-facing preference for auto-sync on a given brain.
 */
enum class AutoSyncChoice {
    /**
     * Declaration order sets ordinal values, so reordering constants changes ordinal-based
     * comparisons.
     */
    Follows,
    On,
    Off,
    ;

}
