/*
 * Carries a Brain's lifecycle, access state, desired role and authorization version; its internal
 * constructor limits creation to this module.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class TeamBrainMutation internal constructor(
    val brainId: BrainId,
    val lifecycle: TeamBrainLifecycle,
    val accessState: TeamBrainAccessState,
    val desiredRole: TeamBrainRole?,
    val authorizationVersion: Long,
)
