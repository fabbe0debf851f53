/*
 * Serializable announcement settings whose validate checks its own visible seconds and the nested
 * indexing-finished visible seconds against one shared range.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementsConfig(
    val visibleSeconds: Int = 3,
    val closeButton: Boolean = true,
    val pauseOnHover: Boolean = true,
    val indexingFinished: IndexingFinishedAnnouncementConfig = IndexingFinishedAnnouncementConfig(),
) {
    // Reports the invalid visible-seconds error at most once.
    fun validate(): List<ConfigError> = buildList {
        // With a top-level value of 0 or 61, this reports the error and skips the nested check.
        if (visibleSeconds !in 1..MAX_VISIBLE_SECONDS) add(ConfigError.AnnouncementsVisibleSecondsInvalid)
        else if (indexingFinished.visibleSeconds !in 1..MAX_VISIBLE_SECONDS) {
            add(ConfigError.AnnouncementsVisibleSecondsInvalid)
        }
    }

    companion object {
        /**
         * Inclusive upper bound for both visible-seconds checks.
         */
        const val MAX_VISIBLE_SECONDS: Int = 60
    }
}
