package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import java.time.Instant

/**
 * A dismissed usage banner, keyed to what it warned about and when that period resets.
 *
 * The dismissal covers the warning it saw and below, and only for that period.
 */
data class DismissedUsageBanner(
    val warning: UsageWarning,
    val resetsAt: Instant,
) {
    /**
     * A different reset time, or a warning above the dismissed one, shows the banner again.
     */
    fun hides(banner: AskUsageBanner): Boolean = banner.resetsAt == resetsAt && banner.warning <= warning
}
