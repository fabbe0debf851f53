package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * A single member's usage and cap.
 */
data class TeamMemberUsage(
    val principalId: PrincipalId,
    val used: Long,
    val reserved: Long,
    val cap: Long?,
    val requestCount: Int,
)
