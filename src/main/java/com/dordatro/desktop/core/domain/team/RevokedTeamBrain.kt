/*
 * Pairs a revoked brain's id with its access version number.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class RevokedTeamBrain(
    val brainId: BrainId,
    val accessVersion: Long,
)
