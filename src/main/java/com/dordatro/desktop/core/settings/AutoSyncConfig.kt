package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Auto-sync settings.
 *
 * * `scanIntervalMinutes` recurs the scan. Floor [MIN_SCAN_INTERVAL_MINUTES].
 * * `launchDelaySeconds` delays the first pass. Must be >= 0.
 * * `maxPassMinutes` is the per-pass time cap. Must be >= 1.
 * * `webCheckIntervalHours` is the cadence of the web check. Must be >= 1.
 *
 * All fields have defaults so a saved config that lacks some of them still decodes.
 */
@Serializable
data class AutoSyncConfig(
    val scanIntervalMinutes: Int = 240,
    val launchDelaySeconds: Int = 120,
    val maxPassMinutes: Int = 20,
    val webCheckIntervalHours: Int = 24,
) {
    /**
     * Collects every failure rather than stopping at the first; an empty list means the config is
     * valid. Nothing is clamped or corrected here.
     */
    fun validate(): List<ConfigError> = buildList {
        if (scanIntervalMinutes < MIN_SCAN_INTERVAL_MINUTES) add(ConfigError.AutoSyncIntervalTooShort)
        if (launchDelaySeconds < 0) add(ConfigError.AutoSyncLaunchDelayNegative)
        if (maxPassMinutes < 1) add(ConfigError.AutoSyncPassTooShort)
        if (webCheckIntervalHours < 1) add(ConfigError.AutoSyncWebIntervalTooShort)
    }

    companion object {
        /**
         * Inclusive floor for scanIntervalMinutes: 5 passes, 4 reports AutoSyncIntervalTooShort.
         */
        const val MIN_SCAN_INTERVAL_MINUTES = 5
    }
}
