package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * A pending removal of access to the brain [brainId] ([brainName]) for the membership
 * [memberId], at [accessVersion]. [label] is a plain display string; render it as text,
 * never interpret it.
 */
data class PendingAccessRemoval(
    val brainId: BrainId,
    val brainName: String,
    val memberId: String,
    val label: String,
    val accessVersion: Long,
)
