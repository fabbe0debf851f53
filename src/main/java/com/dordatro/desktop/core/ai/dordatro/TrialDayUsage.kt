package com.dordatro.desktop.core.ai.dordatro

import java.time.Instant

/**
 * A trial day's usage measured against that day's allowance.
 */
data class TrialDayUsage(
    /** The day's index within the trial. */
    val dayIndex: Int,
    /** The allowance for this trial day. */
    val allowance: Long,
    /** Amount already used on this day. */
    val used: Long,
    /** Amount reserved against this day. */
    val reserved: Long,
    /** When this trial day ends. */
    val endsAt: Instant,
    /** The warning level for this day. */
    val warning: UsageWarning,
)
