package com.dordatro.desktop.core.ai.dordatro

/**
 * Pool-wide token usage: the allowance and the pool's `used` / `reserved`
 * counters, with its warning state.
 */
public data class PoolUsage(
    val allowance: Long,
    val used: Long,
    val reserved: Long,
    val warning: UsageWarning,
)
