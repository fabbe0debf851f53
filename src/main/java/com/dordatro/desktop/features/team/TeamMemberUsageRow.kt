/*
 * Holds one member's usage figures for a team table row and derives the fraction of their cap
 * used, plus an attention flag.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.PrincipalId
import kotlin.ranges.coerceIn

data class TeamMemberUsageRow(
    val principalId: PrincipalId,
    val displayName: String,
    val used: Long,
    val reserved: Long,
    val cap: Long?,
    val requestCount: Int,
    val capDraft: String,
) {
    /**
     * Null when cap is missing or not positive; used 90 with cap 100 gives 0.9, and used 150
     * clamps to 1.0.
     */
    val share: Float?
        get() = cap?.takeIf { it > 0 }?.let { (used.toFloat() / it.toFloat()).coerceIn(0f, 1f) }

    /**
     * A null share counts as 0, so uncapped members never need attention.
     */
    val needsAttention: Boolean
        get() = (share ?: 0f) >= 0.8f
}
