package com.dordatro.desktop.core.ai.dordatro

import java.time.Instant

/**
 * Per-member usage within a period: the [PoolUsage] plus one entry per member.
 */
data class TeamMembersUsage(
    /** Ledger period key. */
    val periodKey: String,
    /** The instant the current period ends. */
    val periodEndsAt: Instant,
    /** The shared pool usage. */
    val pool: PoolUsage,
    /** One entry per member. */
    val members: List<TeamMemberUsage>,
)
