package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Tuning knobs for the auto-updater flow: lets operators disable updates,
 * retarget a different manifest URL, or slow the polling cadence.
 *
 * The manifest URL MUST be HTTPS. [validate] reports anything else as an
 * error so a plaintext endpoint isn't accepted silently.
 */
@Serializable
data class UpdatesConfig(
    val enabled: Boolean = true,
    val manifestUrl: String = "https://downloads.example/releases/updates.json",
    val launchDelaySeconds: Int = 10,
    val checkIntervalHours: Int = 6,
    val connectTimeoutSeconds: Int = 15,
    val socketTimeoutSeconds: Int = 30,
    val downloadRetries: Int = 3,
    val diskHeadroomMb: Int = 512,
) {
    /**
     * Collects every failing check instead of stopping at the first one; an empty list means the
     * config passed.
     */
    fun validate(): List<ConfigError> = buildList {
        // The prefix match is case-sensitive, so an uppercase scheme is also reported.
        if (!manifestUrl.startsWith(HTTPS_PREFIX)) {
            add(ConfigError.UpdatesUrlNotHttps)
        }
        if (launchDelaySeconds < 0) {
            add(ConfigError.UpdatesLaunchDelayNegative)
        }
        if (checkIntervalHours < MIN_CHECK_INTERVAL_HOURS) {
            add(ConfigError.UpdatesIntervalTooShort)
        }
        // Either timeout below one second yields one shared error, not one per field.
        if (connectTimeoutSeconds < 1 || socketTimeoutSeconds < 1) {
            add(ConfigError.UpdatesTimeoutTooShort)
        }
        // Zero is accepted here.
        if (downloadRetries < 0) {
            add(ConfigError.UpdatesRetriesNegative)
        }
        if (diskHeadroomMb < 0) {
            add(ConfigError.UpdatesHeadroomNegative)
        }
    }

    companion object {
        const val MIN_CHECK_INTERVAL_HOURS = 1 // 1 hour floor
        const val HTTPS_PREFIX = "https://"
    }
}
