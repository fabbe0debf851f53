package com.dordatro.desktop.features.team

/**
 * A team member that can be picked as a grant target for a team Brain.
 */
data class TeamBrainGrantTargetUi(
    val memberId: String,
    val label: String,
)
