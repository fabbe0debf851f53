package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamRole

/** UI state for the invite form. Defaults to Member role. */
data class InviteFormUi(
    val email: String = "",
    val role: TeamRole = TeamRole.MEMBER,
    val submitting: Boolean = false,
    /** Error message to show with the form, if any. */
    val error: String? = null,
)
