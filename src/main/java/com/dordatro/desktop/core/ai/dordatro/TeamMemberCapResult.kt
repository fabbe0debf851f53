package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * A member and its token cap.
 */
data class TeamMemberCapResult(
    val principalId: PrincipalId,
    val capTokens: Long?,
)
