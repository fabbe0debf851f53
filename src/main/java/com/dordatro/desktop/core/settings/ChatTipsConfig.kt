package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Config for the chat tips, fetched as JSON from [url].
 *
 * The URL must be https.
 */
@Serializable
data class ChatTipsConfig(
    val enabled: Boolean = true,
    val url: String = "https://assets.example/app-next/chat-tips.json",
    /** Startup delay before the first fetch. */
    val launchDelaySeconds: Int = 15,
    /** Re-check interval while running. */
    val checkIntervalHours: Int = 24,
    val requestTimeoutSeconds: Int = 10,
    /** Upper size limit for a fetched response. */
    val maxBytes: Int = 65536,
) {
    /**
     * Collects every problem instead of stopping at the first. The result holds at most two
     * errors, and an empty list means the config passed.
     */
    fun validate(): List<ConfigError> {
        val errors = mutableListOf<ConfigError>()
        // The prefix check is case-sensitive, so a URL starting with an uppercase scheme is
        // rejected.
        if (!url.startsWith("https://")) {
            errors += ConfigError.ChatTipsUrlNotHttps
        }
        // Any out-of-range timing or size value yields a single error.
        if (launchDelaySeconds !in 0..600 ||
            checkIntervalHours !in 1..168 ||
            requestTimeoutSeconds !in 1..60 ||
            maxBytes !in MIN_BYTES..MAX_BYTES
        ) {
            errors += ConfigError.ChatTipsTimingInvalid
        }
        return errors
    }

    companion object {
        /**
         * The byte bounds are inclusive: 1024 and 1048576 pass and 1023 fails. The default of
         * 65536 lies within them.
         */
        const val MIN_BYTES = 1024
        const val MAX_BYTES = 1048576   // 1 MiB
    }
}
