package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary

/**
 * Per-row UI model for one team Brain, carrying the caller's [role], the brain's [lifecycle] and
 * the control states derived for the row, plus the [source] summary it was built from.
 */
data class TeamBrainRowUi(
    val brainId: BrainId,
    val name: String,
    val lifecycle: TeamBrainLifecycle,
    val role: TeamBrainRole?,
    val pendingKeyDelivery: Boolean,
    val statusHint: String?,
    val canArchive: Boolean,
    val canDelete: Boolean,
    val canGrant: Boolean,
    internal val source: TeamBrainSummary,
)
