/*
 * Ordered stages reported while enabling personal sync.
 */
package com.dordatro.desktop.core.sync

enum class EnablePersonalSyncStep {
    REMOVING_OLD_DEVICES,
    PREPARING,
    ENROLLING,
    REGISTERING_KEYS,
    BASELINE,
}
