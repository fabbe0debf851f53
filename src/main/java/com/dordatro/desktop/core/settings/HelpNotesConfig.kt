package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Settings for the Help Notes check.
 */
@Serializable
data class HelpNotesConfig(
    /** Enables the check. */
    val enabled: Boolean = true,
    /** Seconds to wait after launch before the check starts. */
    val launchDelaySeconds: Int = 15,
    /** Hours between automatic checks. */
    val checkIntervalHours: Int = 24,
    /** Timeout for the check request, in seconds. */
    val requestTimeoutSeconds: Int = 10,
) {
    /**
     * Reports every failing field, not just the first; an empty list means valid.
     */
    fun validate(): List<ConfigError> = buildList {
        // A delay of zero is allowed, unlike the interval and timeout, which need at least 1.
        if (launchDelaySeconds !in 0..MAX_LAUNCH_DELAY_SECONDS) {
            add(ConfigError.HelpNotesLaunchDelayInvalid)
        }
        if (checkIntervalHours !in 1..MAX_CHECK_INTERVAL_HOURS) {
            add(ConfigError.HelpNotesIntervalInvalid)
        }
        if (requestTimeoutSeconds !in 1..MAX_TIMEOUT_SECONDS) {
            add(ConfigError.HelpNotesTimeoutInvalid)
        }
    }

    companion object {
        const val MAX_LAUNCH_DELAY_SECONDS = 600
        /**
         * 168 hours is seven days.
         */
        const val MAX_CHECK_INTERVAL_HOURS = 168
        const val MAX_TIMEOUT_SECONDS = 60
    }
}
