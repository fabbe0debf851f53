package com.dordatro.desktop.core.domain.team

/** Inputs the aggregator merges into a TeamSecurityStatus. */
data class TeamSecurityInputs(
    val lifecycle: TeamWorkspaceLifecycleRecord?,
    val devices: List<TeamDeviceObservation>?,
    val brains: List<TeamBrainSummary>?,
)
