package com.dordatro.desktop.core.autosync

/**
 * What the gate says about the auto-sync toggle.
 */
enum class AutoSyncGateState {
    /** The plan answer allows auto-sync. */
    Allowed,

    /** The plan answer does not include auto-sync. */
    Upgrade,

    /** No usable plan answer is known. */
    Unknown,
}
