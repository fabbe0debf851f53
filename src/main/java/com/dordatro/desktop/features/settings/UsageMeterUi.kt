package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.dordatro.TrialDayUsage
import com.dordatro.desktop.core.ai.dordatro.UsageUnit
import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import java.time.Instant

/**
 * View state for the usage meter. [allowance]/[used]/[reserved] are in [unit]. [stale] marks
 * numbers that may be out of date, with [lastKnownAt] giving when they were last known.
 */
data class UsageMeterUi(
    val unit: UsageUnit = UsageUnit.WEIGHTED_TOKEN,
    val used: Long,
    val allowance: Long,
    val reserved: Long,
    val warning: UsageWarning,
    val resetsAt: Instant,
    val creditBalance: Long,
    val memberCap: Long?,
    val memberUsed: Long?,
    val upstreamLabel: String?,
    val lastKnownAt: Instant,
    val stale: Boolean,
    /** The trial-period daily usage, or null when there is none. */
    val trialDay: TrialDayUsage? = null,
) {
    /** Whether the trial-day meter is shown: only when trial data exists AND its allowance is
     *  smaller than [allowance]. */
    val showsTrialDay: Boolean
        get() = trialDay != null && trialDay.allowance < allowance
}
