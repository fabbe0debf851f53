package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.ai.dordatro.AiUsageView
import com.dordatro.desktop.core.ai.dordatro.PoolUsage
import com.dordatro.desktop.core.domain.ids.PrincipalId
import java.time.Instant

/**
 * Derived counts are recomputed from rows on every read. A row with a null share counts as under
 * its cap. Example: 5 rows flagged for attention, 2 with share at 1.0 or more, gives nearCapCount
 * 3.
 */
data class TeamUsagePanelUiState(
    val loading: Boolean = false,
    val canAdminister: Boolean = false,
    val pool: PoolUsage? = null,
    val periodEndsAt: Instant? = null,
    val rows: List<TeamMemberUsageRow> = emptyList(),
    val ownUsage: AiUsageView? = null,
    /** The member whose cap save is in flight. */
    val savingPrincipal: PrincipalId? = null,
    val error: String? = null,
) {
    /** Members with an individual cap. */
    val cappedCount: Int get() = rows.count { it.cap != null }

    /** Members with any recorded usage or requests. */
    val usingAiCount: Int get() = rows.count { it.used > 0 || it.requestCount > 0 }

    /** Members flagged for attention; the rest are in [settled]. */
    val needsAttention: List<TeamMemberUsageRow> get() = rows.filter { it.needsAttention }

    /** Members not flagged for attention. */
    val settled: List<TeamMemberUsageRow> get() = rows.filterNot { it.needsAttention }

    /** Members at or over their own cap. */
    val atCapCount: Int get() = rows.count { (it.share ?: 0.0f) >= 1.0f }

    /** Members flagged for attention but not yet at their cap. */
    val nearCapCount: Int get() = needsAttention.size - atCapCount
}
