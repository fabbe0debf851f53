package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import java.time.Instant

/**
 * Usage warning state together with the used amount, the allowance, the
 * time the usage resets and whether a reservation is still pending.
 */
data class AskUsageBanner(
    val warning: UsageWarning,
    val used: Long,
    val allowance: Long,
    val resetsAt: Instant,
    val reservedPending: Boolean,
)
