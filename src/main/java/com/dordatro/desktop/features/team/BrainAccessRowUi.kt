/*
 * Holds one team member's Brain access as immutable view data, including flags for which changes
 * are allowed.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainRole

/**
 * As a data class, it gets equals, hashCode and copy over all seven properties, and role may be
 * null.
 */
data class BrainAccessRowUi(
    val memberId: String,
    val label: String,
    val role: TeamBrainRole?,
    val accessState: TeamBrainAccessState,
    val accessVersion: Long,
    val canChange: Boolean,
    val canRemove: Boolean,
)
