/*
 * Immutable snapshot of usage for one period, covering pool, member, credit balance and route.
 */
package com.dordatro.desktop.core.ai.dordatro

import java.time.Instant

/**
 * Unit defaults to weighted tokens; member, label, start and trial day may be null.
 */
data class AiUsageView(
    val periodKey: String,
    val periodEndsAt: Instant,
    val pool: PoolUsage,
    val member: MemberUsage?,
    val creditBalance: Long,
    val route: String,
    val upstreamLabel: String?,
    val unit: UsageUnit = UsageUnit.WEIGHTED_TOKEN,
    val periodStartsAt: Instant? = null,
    val trialDay: TrialDayUsage? = null,
)
