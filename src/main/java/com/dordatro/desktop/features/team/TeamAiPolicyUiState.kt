package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode

/** UI state for the team's AI policy and member default cap editor. */
data class TeamAiPolicyUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val policyVersion: Long? = null,
    val mode: TeamAiPolicyMode = TeamAiPolicyMode.DISABLED,
    val residualCheckEnabled: Boolean = false,
    val savedNotice: Boolean = false,
    val error: String? = null,
    val upstreamLabel: String? = null,
    val memberDefaultCapText: String = "",
)
